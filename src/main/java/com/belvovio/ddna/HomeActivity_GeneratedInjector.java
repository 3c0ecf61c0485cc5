package com.belvovio.ddna;

/**
 * ActivityC implements this, so HomeActivity receives injection from the activity component.
 */
public interface HomeActivity_GeneratedInjector {
  void injectHomeActivity(HomeActivity homeActivity);
}
