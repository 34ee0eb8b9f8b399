/*
 * Extends BaseContract without adding any members.
 */
package app.contract;

import core.BaseContract;

public interface SerializerContract extends BaseContract {
}
