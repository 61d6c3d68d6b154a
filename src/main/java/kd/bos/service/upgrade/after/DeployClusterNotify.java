/*
 * Broadcasts deploy-time notifications to the cluster through a broadcast service that is looked
 * up by reflection. Because of the lookup, the class still loads when that service is absent, and
 * notify then does nothing. A thread-local flag lets reloadAppCloudMapping reload the cluster
 * mapping without notifySync sending another broadcast from the same thread.
 */
package kd.bos.service.upgrade.after;

import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Cluster;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class DeployClusterNotify {
    private static final Log logger = LogFactory.getLog(DeployClusterNotify.class);
    private static Class<?> broadcastClass;
    private static Method broadcastMessage;
    private static final ThreadLocal<Boolean> needNotify;

    static {
        try {
            // If the class cannot be loaded, the error is only logged and broadcastMessage stays
            // null. The first declared method named broadcastMessage is used, whatever its
            // parameters.
            broadcastClass = Class.forName("kd.bos.mq.broadcast.BroadcastService");
            Method[] methods = broadcastClass.getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals("broadcastMessage")) {
                    broadcastMessage = m;
                    break;
                }
            }

        } catch (Exception | Error e) {
            logger.warn("DeployClusterNotify broadcast_deployApp async set error", e);
        }
        // Starts as true on every thread, so notifySync broadcasts unless a reload has suppressed
        // it.
        needNotify = ThreadLocal.withInitial(() -> Boolean.TRUE);
    }

    static void notifySync(String method) {
        if (needNotify.get()) {
            notify(method);
        }
    }

    public static void reloadAppCloudMapping() {
        try {
            if (needLog()) {
                logger.info("DeployClusterNotify broadcast_deployApp reloadAppCloudMapping");
            }
            // The flag is cleared before the reload and restored in finally, so it is true again
            // even if the reload throws; reload errors are logged, not rethrown.
            needNotify.set(false);
            Cluster.reloadAppCloudMapping();
        } catch (Throwable e) {
            logger.error("clearResBundleCache error", e);
        } finally {
            needNotify.set(true);
        }
    }

    public static void notify(String method) {
        if (broadcastMessage != null) {
            try {
                if (needLog()) {
                    logger.info("send broadcast_deployApp: [" + method + "] ");
                }
                // Passes this class's name, the method name and an empty argument array; any
                // reflection failure is rethrown as a KDException with the MQ error code.
                broadcastMessage.invoke(broadcastClass, DeployClusterNotify.class.getName(), method, new Object[0]);
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.mqException, "broadcast_deployApp message error");
            }
        }
    }

    private static boolean needLog() {
        boolean result = false;
        try {
            // Only the text true, ignoring case, turns logging on; a missing property gives false.
            result = Boolean.parseBoolean(System.getProperty("broadcast.log.enable"));
        } catch (IllegalArgumentException | NullPointerException ex) {
            // ignore
        }
        return result;
    }

}
