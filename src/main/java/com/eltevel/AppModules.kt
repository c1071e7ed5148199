/*
 * Declares Koin dependency graphs: one module for preferences, platform helpers, repositories, use
 * cases and view models, another for the HTTP client, Retrofit and its services. Each get() is
 * resolved by type when an instance is first requested, so declaration order does not matter, but
 * every requested type must be registered in a loaded module.
 */
package com.eltevel

import androidx.preference.PreferenceManager

import com.eltevel.core.platform.AppContextProvider
import com.eltevel.core.platform.NetworkHandler
import com.eltevel.core.platform.UserPreferences
import com.eltevel.features.ping.FastestServerViewModel
import com.eltevel.features.ping.GetFastestServer
import com.eltevel.features.ping.PingProcessor
import com.eltevel.features.serverdata.GetServerData
import com.eltevel.features.serverdata.ServerDataService
import com.eltevel.features.serverdata.ServerDataViewModel
import com.eltevel.features.serverdata.ServerRepository
import com.eltevel.features.wallpapers.GetWallpapers
import com.eltevel.features.wallpapers.WallpapersRepository
import com.eltevel.features.wallpapers.WallpapersService
import com.eltevel.features.wallpapers.WallpapersViewModel

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val androidContextModules =
	module {
		// Needs Koin started with an Android context; androidContext() throws otherwise.
		single { PreferenceManager.getDefaultSharedPreferences(androidContext()) }
		
		single { NetworkHandler(get()) }
		single { UserPreferences(get()) }
		
		// factory builds a new instance on every request, whereas single shares one.
		factory { PingProcessor(get()) }
		
		single {
			AppContextProvider(get())
		}
		// The explicit type binds requests for ServerRepository to the Network implementation.
		single<ServerRepository> {
			ServerRepository.Network(get(), get(), get(), get())
		}
		
		factory {
			GetServerData(get())
		}
		factory {
			ServerDataViewModel(get())
		}
		
		factory { GetFastestServer(get()) }
		factory { FastestServerViewModel(get()) }

		single<WallpapersRepository> { WallpapersRepository.Network(get(), get()) }
		factory { GetWallpapers(get()) }
		factory { WallpapersViewModel(get()) }
		
	}

val retrofitModule = module {
	single { OkHttpClient.Builder().build() }
	single {
		// Retrofit requires the base URL to end with a slash.
		Retrofit.Builder()
			.baseUrl("https://api.example/android/")
			.client(get())
			.addConverterFactory(GsonConverterFactory.create())
			.build()
		
	}
	single {
		ServerDataService(
			get(),
			get()
		)
	}
	single { WallpapersService(get()) }
}
