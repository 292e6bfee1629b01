package com.cynovik.guide.util;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * App-wide events: post from any thread; subscribers get the events of one type posted after
 * they subscribed.
 */
public final class EventBus {
    private static final EventBus sInstance = new EventBus();
    private final Subject<Object> mSubject = PublishSubject.create().toSerialized();

    public static EventBus getInstance() {
        return sInstance;
    }

    public void post(Object event) {
        mSubject.onNext(event);
    }

    public <T> Observable<T> subscribeFor(Class<T> type) {
        return mSubject.ofType(type);
    }
}
