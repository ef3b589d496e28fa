// Stand-in for android.arch.lifecycle:livedata-core (Observer), not served at the version support-fragment 28 needs.
package android.arch.lifecycle;

public interface Observer<T> {
	void onChanged(T t);
}
