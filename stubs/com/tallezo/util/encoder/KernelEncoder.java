// Stand-in for the framework's encoder of text exchanged with the engine. With no engine present
// nothing encodes through it; the program only creates and swaps encoders.
package com.tallezo.util.encoder;

public class KernelEncoder {

    public KernelEncoder(String charsetName) {
    }
}
