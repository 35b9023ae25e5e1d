// Stand-in for the host extension model: a notification an extension may fire.
package org.mule.runtime.api.meta.model.notification;

public interface NotificationModel {

  String getIdentifier();
}
