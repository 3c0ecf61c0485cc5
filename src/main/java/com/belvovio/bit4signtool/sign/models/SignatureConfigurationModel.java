package com.belvovio.bit4signtool.sign.models;

/**
 * How the signer reaches the key: on a token, or on the cloud server for a remote profile.
 */
public class SignatureConfigurationModel {
    private final boolean remoteProfile;

    private SignatureConfigurationModel(Builder builder) {
        this.remoteProfile = builder.remoteProfile;
    }

    public boolean isRemoteProfile() {
        return remoteProfile;
    }

    public static class Builder {
        private final boolean remoteProfile;

        public Builder(boolean remoteProfile) {
            this.remoteProfile = remoteProfile;
        }

        public SignatureConfigurationModel build() {
            return new SignatureConfigurationModel(this);
        }
    }
}
