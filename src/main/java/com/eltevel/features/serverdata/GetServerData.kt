/*
 * Adapts the repository's initial-data lookup to the UseCase shape, taking the screen's
 * DisplayMetrics as input and returning either a Failure or the InitialResponse unchanged.
 */
package com.eltevel.features.serverdata

import android.util.DisplayMetrics

import com.eltevel.core.exception.Failure
import com.eltevel.core.functional.Either
import com.eltevel.core.interactor.UseCase
import com.eltevel.models.InitialResponse

class GetServerData(private val serverRepository: ServerRepository) :
    UseCase<InitialResponse, DisplayMetrics>() {

    public override suspend fun run(params: DisplayMetrics): Either<Failure, InitialResponse> {
        return serverRepository.initialData(params)
    }
}
