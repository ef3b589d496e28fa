// Stand-in for android.arch.lifecycle:viewmodel (ViewModelProvider with Factory), not served at the version support-fragment 28 needs.
package android.arch.lifecycle;

public class ViewModelProvider {
	public interface Factory {
		<T extends ViewModel> T create(Class<T> modelClass);
	}

	private final Factory mFactory;
	private final ViewModelStore mViewModelStore;

	public ViewModelProvider(ViewModelStore store, Factory factory) {
		mFactory = factory;
		mViewModelStore = store;
	}

	@SuppressWarnings("unchecked")
	public <T extends ViewModel> T get(Class<T> modelClass) {
		// A class with no canonical name gives a key ending in null here; the library throws
		// IllegalArgumentException.
		String key = "android.arch.lifecycle.ViewModelProvider.DefaultKey:" + modelClass.getCanonicalName();
		ViewModel viewModel = mViewModelStore.get(key);
		if (modelClass.isInstance(viewModel)) {
			return (T) viewModel;
		}
		viewModel = mFactory.create(modelClass);
		mViewModelStore.put(key, viewModel);
		return (T) viewModel;
	}
}
