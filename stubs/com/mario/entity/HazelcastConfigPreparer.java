/*
 * Stand-in for the Mario application server's HazelcastConfigPreparer: a handler that implements it
 * sees each Hazelcast config before the host builds the instance.
 */
package com.mario.entity;

import com.hazelcast.config.Config;

public interface HazelcastConfigPreparer {

	void prepareHazelcastConfig(String name, Config config);
}
