// Stand-in for the framework's rectangular table contents.
package com.tallezo.client.dag;

public interface RtableDagData {

    float getFloatAt(int index);
}
