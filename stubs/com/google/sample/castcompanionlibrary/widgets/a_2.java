// Stand-in for the Cast Companion Library's mini controller interface (called as a_2).
package com.google.sample.castcompanionlibrary.widgets;

public interface a_2 {
}
