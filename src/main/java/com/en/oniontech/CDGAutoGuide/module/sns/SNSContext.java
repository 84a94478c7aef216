/*
 * Holds only the action codes and the nested listener type. SNSManager implements this interface
 * so that it can use the codes without qualifying them.
 */
package com.en.oniontech.CDGAutoGuide.module.sns;

/**
 * Marks the screens that take part in sharing and sign-in. SNSActionListener receives
 * SNSManager's reports: SNS_START when a post starts, SNS_END or SNS_FAIL when a post, sign-in or
 * sign-out ends; sub is the service name.
 */
public interface SNSContext {

	public static final int SNS_START	= 0;
	public static final int SNS_END		= 1;
	public static final int SNS_FAIL	= -1;

	public interface SNSActionListener {
		void actionPerformed(int action, String sub);
	}
}
