/*
 * An empty implementation of the JMS Destination interface, with no members of its own.
 */
package jp.co.fenritia.insuite.mq;

import javax.jms.Destination;

public class DestinationImpl implements Destination {
}
