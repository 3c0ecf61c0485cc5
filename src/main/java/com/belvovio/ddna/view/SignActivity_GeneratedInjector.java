package com.belvovio.ddna.view;

public interface SignActivity_GeneratedInjector {
  void injectSignActivity(SignActivity signActivity);
}
