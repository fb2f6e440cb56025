/*
 * Callback contract for annotation updates, the start of free-hand input and showing its done
 * menu.
 */
package com.fenranix.annotation;

public interface AnnotaionUpdate {

  void onAnnotationUpdate();

  void onShowFeeHandDoneMenu();

  void onFreeHandStart();
}
