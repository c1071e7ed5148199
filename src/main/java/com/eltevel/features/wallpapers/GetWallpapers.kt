/*
 * Use case that fetches the wallpaper list from the repository and takes no parameters.
 */
package com.eltevel.features.wallpapers

import com.eltevel.core.interactor.UseCase

class GetWallpapers(private val wallpapersRepository: WallpapersRepository) : UseCase<List<String>, UseCase.None>() {
    override suspend fun run(params: None) = wallpapersRepository.wallpapers()
}
