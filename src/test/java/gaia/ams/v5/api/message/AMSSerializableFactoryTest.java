/*
 * Round-trips every request and response type through the singleton AMSSerializableFactory. Each
 * message is serialized to a PuArray and must deserialize back equal, both straight from the array
 * and after the array is written as JSON text and parsed again. The messages() source builds one
 * filled-in instance of each type. The asset helpers use values that a careless encoding would
 * alter, such as balances beyond the int range and negative bounds. A separate case checks that an
 * array naming no known message type is refused with IllegalArgumentException.
 */
package gaia.ams.v5.api.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;
import com.nhb.common.data.PuJson;

import gaia.ams.v5.api.message.req.AssetUpdateMessage;
import gaia.ams.v5.api.message.req.BaseChangeAssetMessage;
import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.CreateAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetNoCacheMessage;
import gaia.ams.v5.api.message.req.SetAssetMessage;
import gaia.ams.v5.api.message.resp.BaseChangeAssetMessageResponse;
import gaia.ams.v5.api.message.resp.BaseGetSumAssetMessageResponse;
import gaia.ams.v5.api.message.resp.ChangeAssetMessageResponse;
import gaia.ams.v5.api.message.resp.CreateAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetNoCacheMessageResponse;
import gaia.ams.v5.api.message.resp.SetAssetMessageResponse;
import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.vo.AssetUpdateInfo;
import gaia.ams.v5.vo.AssetVO;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class AMSSerializableFactoryTest {

	private final AMSSerializableFactory factory = AMSSerializableFactory.getInstance();

	/**
	 * The id varies with type, so assets in one message stay distinct. The balance is above the
	 * int maximum, so it must survive as a long. For example, type 3 gives id {1, 2, 3, 3},
	 * balance 5_000_000_003 and lower bound -3.
	 */
	private static AssetVO asset(int type, Status status) {
		AssetVO vo = new AssetVO();
		vo.setAssetId(new byte[] { 1, 2, 3, (byte) type });
		vo.setAccountId(new byte[] { 9, 8 });
		vo.setAssetType(type);
		vo.setBalance(5_000_000_000L + type);
		vo.setLowerBound(-type);
		vo.setStatus(status);
		return vo;
	}

	/**
	 * Generic so that one helper fills both ChangeAssetMessage and SetAssetMessage. It carries one
	 * negative and one positive amount.
	 */
	private static <T extends BaseChangeAssetMessage> T change(T message) {
		message.setChangedAssets(Map.of(asset(1, null), -30L, asset(2, null), 40L));
		message.setReason(7);
		message.setDescription("buy");
		return message;
	}

	/**
	 * Sets BALANCE_NOT_ENOUGH on both the response and the asset it lists, so that both status
	 * fields are round-tripped.
	 */
	private static <T extends BaseChangeAssetMessageResponse> T changed(T response) {
		response.setStatus(Status.BALANCE_NOT_ENOUGH);
		response.setMessage("not enough");
		response.setTransactionId(new byte[] { 4, 5 });
		response.getChangedAssets().add(asset(3, Status.BALANCE_NOT_ENOUGH));
		return response;
	}

	private static <T extends BaseGetSumAssetMessageResponse> T sums(T response) {
		response.setStatus(Status.OK);
		response.setSumByType(Map.of(1, 10L, 2, 20L));
		return response;
	}

	/**
	 * Each element becomes one parameterized run. The list includes a bare AMSBaseMessageResponse
	 * that carries only a status.
	 */
	static Stream<AMSBaseMessage> messages() {
		CreateAssetMessage create = new CreateAssetMessage();
		create.getTobeCreatedAssets().addAll(List.of(asset(1, null), asset(2, null)));
		GetSumAssetMessage sum = new GetSumAssetMessage();
		sum.setTypes(List.of(1, 2));
		GetSumAssetNoCacheMessage sumNoCache = new GetSumAssetNoCacheMessage();
		sumNoCache.setTypes(List.of(3));
		// All five fields get distinct non-zero values, so a field swapped or dropped in
		// serialization breaks equality.
		AssetUpdateInfo info = new AssetUpdateInfo();
		info.setAssetId(new byte[] { 1 });
		info.setBalance(10);
		info.setReason(2);
		info.setVersion(3);
		info.setDelta(-4);
		AssetUpdateMessage update = new AssetUpdateMessage();
		update.getInfos().add(info);
		CreateAssetMessageResponse created = new CreateAssetMessageResponse();
		created.setStatus(Status.OK);
		created.getCreateAssetResults().add(asset(4, null));
		return Stream.of(create, change(new ChangeAssetMessage()), change(new SetAssetMessage()), sum, sumNoCache,
				update, new AMSBaseMessageResponse(Status.NOT_SAFE_FOR_WRITE), created,
				changed(new ChangeAssetMessageResponse()), changed(new SetAssetMessageResponse()),
				sums(new GetSumAssetMessageResponse()), sums(new GetSumAssetNoCacheMessageResponse()));
	}

	@ParameterizedTest
	@MethodSource("messages")
	void messageComesBackEqualFromItsArrayAndFromItsJson(AMSBaseMessage message) {
		PuArray array = factory.serialize(message);
		assertEquals(message, factory.deserialize(array));
		// The JSON trip checks that byte arrays and long values keep their types through text, and
		// that the parsed result is again a PuArray.
		assertEquals(message, factory.deserialize((PuArray) PuJson.parse(array.toJSON())));
	}

	@Test
	void unknownTypeIsRefused() {
		PuArray array = new PuArrayList();
		// The array holds only an unknown type name in its first element, which deserialize must
		// refuse.
		array.addFrom("NoSuchMessage");
		assertThrows(IllegalArgumentException.class, () -> factory.deserialize(array));
	}
}
