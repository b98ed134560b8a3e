/*
 * Provides a process-wide RxJava subject for splash locations; showSplashLocation emits to it, and
 * only observers already subscribed at that moment receive the value.
 */
@file:JvmName("BusKt")

package com.jaldavia.app.model

import com.jaldavia.app.location.JaldaViaLocation
import rx.subjects.PublishSubject

val splashLocationPublisher: PublishSubject<JaldaViaLocation> = PublishSubject.create<JaldaViaLocation>()

fun showSplashLocation(location: JaldaViaLocation) {
    splashLocationPublisher.onNext(location)
}
