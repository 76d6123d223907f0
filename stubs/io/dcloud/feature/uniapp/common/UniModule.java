// Stand-in for the uni-app SDK (served by no registry): the base class of a native module.
package io.dcloud.feature.uniapp.common;

public class UniModule {
}
