// Stand-in for android.arch.lifecycle:viewmodel (ViewModel), not served at the version support-fragment 28 needs.
package android.arch.lifecycle;

public abstract class ViewModel {
	protected void onCleared() {
	}
}
