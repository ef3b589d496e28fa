// Stand-in for android.arch.lifecycle:viewmodel (ViewModelStoreOwner), not served at the version support-fragment 28 needs.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
	ViewModelStore getViewModelStore();
}
