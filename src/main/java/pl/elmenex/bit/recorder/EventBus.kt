package pl.elmenex.bit.recorder

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class EventBus() {
    /**
     * A new subscriber immediately receives the last posted event.
     */
    private var subject = BehaviorSubject.create<MidiEvent>()
    internal val events: Observable<MidiEvent> get() = subject
    internal fun post(event: MidiEvent) {
        subject.onNext(event)
    }
}
