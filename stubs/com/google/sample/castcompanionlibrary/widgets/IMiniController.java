// Stand-in for the Cast Companion Library's mini controller interface, IMiniController.
package com.google.sample.castcompanionlibrary.widgets;

public interface IMiniController {
}
