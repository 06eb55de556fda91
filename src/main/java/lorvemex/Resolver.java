package lorvemex;

import formdata.MapDataSource;

/**
 * A screen model that resolves its answers from a device (see app.device2.DeviceAnswerManager).
 */
public interface Resolver extends MapDataSource {
}
