package com.quatatec.turningtool.logic;

import java.util.Observer;

/**
 * An observer interface <code>RosterModificationObserver</code> used
 * to provide view notification of roster changes in the Turning Tool.
 */
public interface RosterModificationObserver extends Observer {
}
