/*
 * Reply for marking reminders as read: a ServiceError and a DispatchStatus enum value, both null
 * until set.
 */
package Services.ELE.SetRemindersAsRead;

import Objects.Enums.DispatchStatus;

import Services.Common.ServiceError;

import java.io.Serializable;

public class SetRemindersAsReadRO implements Serializable {

    public ServiceError ServiceError;

    public DispatchStatus DispatchStatus;

}
