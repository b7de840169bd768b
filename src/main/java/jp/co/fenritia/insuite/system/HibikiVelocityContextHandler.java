/*
 * Callback that places variables into a VelocityContext before a merge.
 */
package jp.co.fenritia.insuite.system;

import org.apache.velocity.VelocityContext;

/**
 * Velocityコンテキスト内への変数配置ハンドラ<br/>
 *
 */
public interface HibikiVelocityContextHandler {
	public void preMerge(VelocityContext context);
}
