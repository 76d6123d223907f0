// Stand-in for the uni-app SDK (served by no registry): the container that holds a component.
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
