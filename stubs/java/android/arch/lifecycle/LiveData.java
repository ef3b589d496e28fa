// Stand-in for android.arch.lifecycle:livedata-core (LiveData), not served at the version support-fragment 28 needs.
// Observers get every value set on the main thread; the owner's lifecycle is not followed.
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveData<T> {
	private final List<Observer<? super T>> mObservers = new ArrayList<Observer<? super T>>();
	private T mData;

	public void observe(LifecycleOwner owner, Observer<? super T> observer) {
		if (!mObservers.contains(observer)) {
			mObservers.add(observer);
			if (mObservers.size() == 1) {
				onActive();
			}
		}
	}

	public void removeObserver(Observer<? super T> observer) {
		if (mObservers.remove(observer) && mObservers.isEmpty()) {
			onInactive();
		}
	}

	protected void setValue(T value) {
		mData = value;
		for (Observer<? super T> observer : new ArrayList<Observer<? super T>>(mObservers)) {
			observer.onChanged(value);
		}
	}

	protected void postValue(final T value) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				setValue(value);
			}
		});
	}

	public T getValue() {
		return mData;
	}

	public boolean hasObservers() {
		return !mObservers.isEmpty();
	}

	public boolean hasActiveObservers() {
		return hasObservers();
	}

	protected void onActive() {
	}

	protected void onInactive() {
	}
}
