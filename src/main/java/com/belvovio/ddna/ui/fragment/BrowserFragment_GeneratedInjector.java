package com.belvovio.ddna.ui.fragment;

/**
 * Dagger calls this to fill the fragment's injected fields.
 */
public interface BrowserFragment_GeneratedInjector {
  void injectBrowserFragment(BrowserFragment browserFragment);
}
