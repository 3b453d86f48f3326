// Stand-in for the framework's marker of content that can be found by an address.
package com.tallezo.mathdoc.model;

public interface WmiAddressableContent {
}
