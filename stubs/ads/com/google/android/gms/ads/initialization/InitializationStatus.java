// Stand-in for the ads SDK's status type (not served).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
