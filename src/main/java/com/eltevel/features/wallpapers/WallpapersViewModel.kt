/*
 * Runs the wallpaper use case and publishes either the list or the failure through separate
 * LiveData fields for observers.
 */
package com.eltevel.features.wallpapers

import androidx.lifecycle.MutableLiveData
import com.eltevel.core.exception.Failure
import com.eltevel.core.interactor.UseCase
import com.eltevel.core.platform.CoroutineViewModel

class WallpapersViewModel(val getWallpapers: GetWallpapers) : CoroutineViewModel() {
    var wallpapers: MutableLiveData<List<String>> = MutableLiveData()
    var failure: MutableLiveData<Failure> = MutableLiveData()

    /**
     * The handlers assign through value, which LiveData only allows on the main thread.
     */
    fun loadWallpapers() = getWallpapers.execute(this, UseCase.None(), ::handleWallpapers, ::handleFailure)

    private fun handleWallpapers(wallpapers: List<String>) {
        this.wallpapers.value = wallpapers
    }

    fun handleFailure(failure : Failure) {
        this.failure.value = failure
    }
}
