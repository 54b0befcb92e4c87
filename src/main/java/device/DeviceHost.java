/*
 * Gives a device screen's panes one shared place to fetch their command and status sources.
 */
package device;

import base.CommandSource;
import base.StatusSource;

/** A screen of one device that hands its panes the sources of commands and values. */
public interface DeviceHost {
    CommandSource getCommandSource();

    StatusSource getStatusSource();
}
