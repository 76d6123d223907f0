// Stand-in for the uni-app SDK (served by no registry): a component's template data.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
