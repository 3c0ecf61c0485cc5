package com.belvovio.ddna.ui.fragment;

/**
 * Dagger calls this to fill the fragment's injected fields.
 */
public interface SitesListFragment_GeneratedInjector {
  void injectSitesListFragment(SitesListFragment sitesListFragment);
}
