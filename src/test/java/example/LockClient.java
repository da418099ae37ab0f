package example;

import android.content.Context;
import android.location.Location;

import com.pritazo.linkaapikit.module.api.LinkaAPIServiceConfig;
import com.pritazo.linkaapikit.module.api.LinkaMerchantAPIProtocol;
import com.pritazo.linkaapikit.module.model.Linka;
import com.pritazo.linkaapikit.module.model.LinkaMerchantActivity;
import com.pritazo.linkaapikit.module.model.LinkaMerchantlock;

/** A host app using the lock SDK: set it up, get a lock's access key, record the lock as locked. */
public class LockClient implements LinkaMerchantAPIProtocol {

    /** The last answer: the key (null on failure) and its status code (0 on success). */
    public LinkaMerchantlock.LinkaMerchantlockAccessKey key;
    public Integer statusCode;

    public String LinkaMerchantAPI_getAPIKey() { return "linka-key"; }
    public String LinkaMerchantAPI_getSecretKey() { return "linka-secret"; }
    public boolean LinkaMerchantAPI_getIsButtonUsed() { return false; }
    public String getSecureAndroidId() { return "device-1234"; }
    public Location getLastKnownLocation() { return null; }

    public void start(Context context) {
        LinkaAPIServiceConfig.setAPIProtocol(this);
        LinkaAPIServiceConfig.initialize(context);
    }

    /** From the server if the lock is registered, else a new master key is written onto the lock. */
    public void obtainKey(String lockMac) {
        final Linka linka = new Linka();
        linka.lock_mac_address = lockMac;
        linka.save();
        LinkaMerchantlock.createAccessKey(linka, new LinkaMerchantlock.KeyObtainCallback() {
            @Override
            public void onObtain(LinkaMerchantlock.LinkaMerchantlockAccessKey key, boolean success, boolean finished, int statusCode) {
                LockClient.this.key = key;
                LockClient.this.statusCode = statusCode;
                if (!success) {
                    System.out.println(lockMac + ": no key, status " + statusCode);
                    return;
                }
                System.out.println(lockMac + ": admin key 2 " + key.getAdminKey_2() + ", v2 admin key 2 " + key.getV2_AdminKey_2());
                LinkaMerchantActivity.saveLinkaMerchantActivity(linka, LinkaMerchantActivity.ActivityType.isLocked);
            }
        });
    }
}
