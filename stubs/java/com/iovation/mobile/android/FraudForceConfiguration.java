// Stand-in for the iovation FraudForce SDK, which no registry here serves: the configuration
// that IovationPlugin builds, with only the members it calls.
package com.iovation.mobile.android;

public final class FraudForceConfiguration {
    final String subscriberKey;
    final boolean enableNetworkCalls;

    private FraudForceConfiguration(Builder builder) {
        subscriberKey = builder.subscriberKey;
        enableNetworkCalls = builder.enableNetworkCalls;
    }

    public static final class Builder {
        private String subscriberKey;
        private boolean enableNetworkCalls;

        public Builder subscriberKey(String subscriberKey) {
            this.subscriberKey = subscriberKey;
            return this;
        }

        public Builder enableNetworkCalls(boolean enableNetworkCalls) {
            this.enableNetworkCalls = enableNetworkCalls;
            return this;
        }

        public FraudForceConfiguration build() {
            return new FraudForceConfiguration(this);
        }
    }
}
