// Stands in for AnyVersion's Callback: receives the published version.
package com.github.yoojia.anyversion;

public interface Callback {

    void onVersion(Version version);
}
