/*
 * Publishes asset balance changes through a RabbitMQ pub/sub producer, one serialized
 * AssetUpdateMessage per batch. Both notify methods turn their input into AssetUpdateInfo records
 * and hand the serialized message to send, which starts the producer the first time it is used.
 */
package gaia.ams.v5.logger.impl;

import com.nhb.common.data.PuElement;
import com.nhb.messaging.rabbit.producer.RabbitMQPubSubProducer;

import gaia.ams.v5.api.message.AMSSerializableFactory;
import gaia.ams.v5.api.message.req.AssetUpdateMessage;
import gaia.ams.v5.logger.AmsAssetUpdateNotifier;
import gaia.ams.v5.transaction.AssetUpdateEntry;
import gaia.ams.v5.vo.AssetUpdateInfo;
import gaia.ams.v5.vo.AssetVO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RabbitMQAssetUpdateNotifier implements AmsAssetUpdateNotifier {

    private RabbitMQPubSubProducer producer;
    /**
     * Shared by all sending threads; it stays false until producer.start has returned once.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    public RabbitMQAssetUpdateNotifier(RabbitMQPubSubProducer producer) {
        this.producer = producer;
    }

    /**
     * Starts the producer lazily on first send; the flag is set only once start returns, so no
     * caller publishes on a producer that is still starting.
     */
    public void send(PuElement data) {
        if (!started.get()) {
            synchronized (this) {
                // The second check under the lock stops two threads that both read false from each
                // starting the producer.
                if (!started.get()) {
                    producer.start();
                    started.set(true);
                }
            }
        }
        this.producer.publish(data);
    }

    @Override
    public void sendNofify(List<AssetUpdateEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // Each entry becomes one info carrying its asset id, closing balance, reason, version and
        // increment as the delta; a null or empty list sends nothing.
        AssetUpdateMessage msg = new AssetUpdateMessage();
        msg.setInfos(new ArrayList<>(entries.size()));
        for (AssetUpdateEntry entry : entries) {
            AssetUpdateInfo info = new AssetUpdateInfo();
            info.setAssetId(entry.getAssetId().getSource());
            info.setBalance(entry.getCloseBalance());
            info.setReason(entry.getReason());
            info.setVersion(entry.getVersion());
            info.setDelta(entry.getIncrementBy());
            msg.getInfos().add(info);
        }
        this.send(AMSSerializableFactory.getInstance().serialize(msg));
    }

    @Override
    public void sendNofifyByAssetVO(List<AssetVO> vos) {
        if (vos == null || vos.isEmpty()) {
            return;
        }
        // Value objects carry no reason or version, so only the asset id and balance are filled
        // in, and the balance is also written to the delta field.
        AssetUpdateMessage msg = new AssetUpdateMessage();
        msg.setInfos(new ArrayList<>(vos.size()));
        for (AssetVO vo : vos) {
            AssetUpdateInfo info = new AssetUpdateInfo();
            info.setAssetId(vo.getAssetId());
            info.setBalance(vo.getBalance());
            info.setDelta(vo.getBalance());
            msg.getInfos().add(info);
        }
        this.send(AMSSerializableFactory.getInstance().serialize(msg));
    }
}
