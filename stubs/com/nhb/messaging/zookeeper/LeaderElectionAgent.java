/*
 * Stand-in for the nhb messaging library's LeaderElectionAgent: a leader election on ZooKeeper.
 * Each candidate holds an ephemeral sequential node with its data under the root path; the lowest
 * node leads, and each other candidate watches the node just before its own to take over when it
 * goes.
 */
package com.nhb.messaging.zookeeper;

import com.nhb.common.Loggable;

import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class LeaderElectionAgent implements Watcher, Loggable {

	private static final String CANDIDATE_PREFIX = "candidate-";

	private final ZooKeeper zooKeeper;
	private final String rootPath;
	private byte[] myData = new byte[0];
	private String myNodeName;
	private volatile boolean leader = false;

	private LeaderElectionAgent(ZooKeeper zooKeeper, String rootPath) {
		this.zooKeeper = zooKeeper;
		this.rootPath = rootPath;
	}

	public static LeaderElectionAgent newCandidate(ZooKeeper zooKeeper, String rootPath) {
		return new LeaderElectionAgent(zooKeeper, rootPath);
	}

	public void setMyData(byte[] myData) {
		this.myData = myData;
	}

	public void start() {
		try {
			ensurePath();
			String myPath = this.zooKeeper.create(this.rootPath + "/" + CANDIDATE_PREFIX, this.myData,
					ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
			this.myNodeName = myPath.substring(this.rootPath.length() + 1);
			elect();
		} catch (KeeperException | InterruptedException e) {
			throw new IllegalStateException("Cannot join the leader election under " + this.rootPath, e);
		}
	}

	private void ensurePath() throws KeeperException, InterruptedException {
		StringBuilder path = new StringBuilder();
		for (String part : this.rootPath.substring(1).split("/")) {
			path.append('/').append(part);
			try {
				this.zooKeeper.create(path.toString(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			} catch (KeeperException.NodeExistsException e) {
				// made by another candidate
			}
		}
	}

	private synchronized void elect() throws KeeperException, InterruptedException {
		List<String> candidates = this.zooKeeper.getChildren(this.rootPath, false);
		Collections.sort(candidates);
		int myIndex = candidates.indexOf(this.myNodeName);
		this.leader = myIndex == 0;
		if (myIndex > 0
				&& this.zooKeeper.exists(this.rootPath + "/" + candidates.get(myIndex - 1), this) == null) {
			// the one before went while we looked
			elect();
		}
		getLogger().info("Candidate {} under {} is {}", this.myNodeName, this.rootPath,
				this.leader ? "the leader" : "waiting");
	}

	@Override
	public void process(WatchedEvent event) {
		if (event.getType() == Event.EventType.NodeDeleted) {
			try {
				elect();
			} catch (KeeperException | InterruptedException e) {
				getLogger().error("Cannot re-run the leader election under {}", this.rootPath, e);
			}
		}
	}

	/**
	 * Leaves the election: deletes this candidate's node, so the next candidate takes over.
	 */
	public void stop() {
		this.leader = false;
		try {
			this.zooKeeper.delete(this.rootPath + "/" + this.myNodeName, -1);
		} catch (KeeperException | InterruptedException e) {
			getLogger().error("Cannot leave the leader election under {}", this.rootPath, e);
		}
	}

	public boolean isLeader() {
		return leader;
	}
}
