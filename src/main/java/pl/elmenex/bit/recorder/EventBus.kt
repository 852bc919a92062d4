/*
 * Relays DeviceEvents through a BehaviorSubject, so each new subscriber to events first receives
 * the latest posted event.
 */
package pl.elmenex.bit.recorder

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class EventBus() {
    private var subject = BehaviorSubject.create<DeviceEvent>()
    internal val events: Observable<DeviceEvent> get() = subject
    internal fun post(event: DeviceEvent) {
        subject.onNext(event)
    }
}
