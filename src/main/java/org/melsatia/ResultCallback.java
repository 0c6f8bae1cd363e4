package org.melsatia;

import org.reactivestreams.Subscription;

/**
 * Receives a subscription first, then items, ending with either an error or completion.
 */
public interface ResultCallback<T> {
    /**
     * Called before onNext, onError or onComplete, handing over the subscription.
     */
    void onSubscribe(Subscription d);

    void onNext(T t);

    void onError(Throwable e);

    void onComplete();
}
