package com.belvovio.ddna.view.selectcountry;

/**
 * Hilt calls this to inject dependencies into a SelectCountryActivity instance.
 */
public interface SelectCountryActivity_GeneratedInjector {
  void injectSelectCountryActivity(SelectCountryActivity selectCountryActivity);
}
