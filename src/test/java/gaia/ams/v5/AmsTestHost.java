/*
 * Starts the service through MarioHost from the extension config named ams and sends it messages
 * as JSON, waiting up to 20 seconds for each reply. request serializes with AMSSerializableFactory
 * and deserializes the reply. Static helpers build random assets and change requests, read
 * balances from replies and read rows straight from the MariaDB test database. close stops the
 * host.
 */
package gaia.ams.v5;

import com.mario.MarioHost;
import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuElement;
import com.nhb.common.data.PuJson;
import com.nhb.common.utils.UUIDUtils;
import com.nhb.common.vo.ByteArray;

import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.api.message.AMSSerializableFactory;
import gaia.ams.v5.api.message.req.BaseChangeAssetMessage;
import gaia.ams.v5.api.message.req.CreateAssetMessage;
import gaia.ams.v5.api.message.resp.BaseChangeAssetMessageResponse;
import gaia.ams.v5.vo.AssetVO;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Test helper: AmsHandler started by the stand-in host runner from the shipped extension config,
 * on a leader election path of its own, and requests sent to it as JSON lines.
 */
final class AmsTestHost implements AutoCloseable {

	final JSONObject config;
	final MarioHost host;

	AmsTestHost(JSONObject config) throws Exception {
		this.config = config;
		this.host = MarioHost.start(config);
	}

	AmsTestHost() throws Exception {
		this(config());
	}

	static JSONObject config() throws Exception {
		JSONObject config = MarioHost.readConfig("ams");
		config.getJSONObject("initParams").getJSONObject("leaderElection").put("rootPath",
				"/gaia/ams5/test/" + UUID.randomUUID());
		return config;
	}

	AmsHandler handler() {
		return (AmsHandler) host.getHandler();
	}

	PuElement send(String json) throws Exception {
		CompletableFuture<PuElement> reply = new CompletableFuture<>();
		// The gateway answers through the callback; completing the future lets send block until
		// the reply arrives.
		host.getGateway().submit(PuJson.parse(json), reply::complete);
		return reply.get(20, TimeUnit.SECONDS);
	}

	PuElement send(AMSBaseMessage message) throws Exception {
		return send(AMSSerializableFactory.getInstance().serialize(message).toJSON());
	}

	@SuppressWarnings("unchecked")
	<T extends AMSBaseMessage> T request(AMSBaseMessage message) throws Exception {
		// The cast trusts the caller's chosen type; a reply of another type fails with
		// ClassCastException where the result is assigned.
		return (T) AMSSerializableFactory.getInstance().deserialize((PuArray) send(message));
	}

	@Override
	public void close() throws Exception {
		host.stop();
	}

	static AssetVO newAsset(int type, long balance) {
		AssetVO vo = new AssetVO();
		vo.setAccountId(UUIDUtils.randomUUIDAsBytes());
		vo.setAssetType(type);
		// Follows the 20-byte asset id layout: the 16-byte account id, then the type as a
		// big-endian int.
		vo.setAssetId(ByteBuffer.allocate(20).put(vo.getAccountId()).putInt(type).array());
		vo.setBalance(balance);
		return vo;
	}

	static CreateAssetMessage create(AssetVO... assets) {
		CreateAssetMessage message = new CreateAssetMessage();
		message.setTobeCreatedAssets(List.of(assets));
		return message;
	}

	/**
	 * The message with its assets and values given in turn.
	 */
	static <T extends BaseChangeAssetMessage> T transaction(T message, Object... assetsAndValues) {
		for (int i = 0; i < assetsAndValues.length; i += 2) {
			// Expects an even count of arguments alternating AssetVO and Long; an odd count throws
			// ArrayIndexOutOfBoundsException and a boxed int throws ClassCastException.
			message.getChangedAssets().put((AssetVO) assetsAndValues[i], (Long) assetsAndValues[i + 1]);
		}
		message.setReason(5);
		message.setDescription("test");
		return message;
	}

	static Map<ByteArray, Long> balances(BaseChangeAssetMessageResponse response) {
		Map<ByteArray, Long> balances = new HashMap<>();
		// ByteArray keys compare by content, which raw byte[] keys do not, so these maps can be
		// compared with Map.of.
		response.getChangedAssets().forEach(vo -> balances.put(ByteArray.newInstance(vo.getAssetId()), vo.getBalance()));
		return balances;
	}

	static ByteArray id(AssetVO asset) {
		return ByteArray.newInstance(asset.getAssetId());
	}

	static Connection database() throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
	}

	/**
	 * The asset's row as {account_id, type, value}, or null.
	 */
	static Object[] assetRow(AssetVO asset) throws SQLException {
		try (Connection db = database();
				PreparedStatement query = db.prepareStatement("select account_id, type, value from asset where id = ?")) {
			// Looks the row up by the raw 20-byte asset id.
			query.setBytes(1, asset.getAssetId());
			try (ResultSet row = query.executeQuery()) {
				return row.next() ? new Object[] { row.getBytes(1), row.getInt(2), row.getLong(3) } : null;
			}
		}
	}
}
