// Stand-in for android.arch.lifecycle:viewmodel (ViewModelStore), not served at the version support-fragment 28 needs.
package android.arch.lifecycle;

import java.util.HashMap;

public class ViewModelStore {
	private final HashMap<String, ViewModel> mMap = new HashMap<String, ViewModel>();

	final void put(String key, ViewModel viewModel) {
		ViewModel oldViewModel = mMap.put(key, viewModel);
		if (oldViewModel != null) {
			oldViewModel.onCleared();
		}
	}

	final ViewModel get(String key) {
		return mMap.get(key);
	}

	public final void clear() {
		for (ViewModel vm : mMap.values()) {
			vm.onCleared();
		}
		mMap.clear();
	}
}
