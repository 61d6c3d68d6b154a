/*
 * The service factory of this module: maps a service name to the class that serves it and hands
 * out one shared instance per name. DispatchServiceImpl finds getService(String) by reflection; a
 * typed caller asks by the interface, whose simple name is the service name. A name that is not
 * mapped, or whose class cannot be made, throws KDException.
 */
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class ServiceFactory {
  private static final Map<String, String> SERVICE_MAP = new HashMap<>();
  private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

  static {
    SERVICE_MAP.put("DispatchService", "kd.bos.service.DispatchServiceImpl");
    SERVICE_MAP.put("DMElementTypeService", "kd.bos.service.domaindefine.DMElementTypeServiceImpl");
    SERVICE_MAP.put("MetaTemplateService", "kd.bos.mservice.metatemplate.MetaTemplateServiceImpl");
    SERVICE_MAP.put("KWCControllerService", "kd.bos.mservice.kwc.v1.KWCControllerServiceImpl");
    SERVICE_MAP.put("BaseDataControllerService", "kd.bos.mservice.basedata.BaseDataControllerServiceImpl");
    SERVICE_MAP.put("CtsyApiDispatchService", "kd.bos.service.ctsy.CtsyApiDispatchServiceImpl");
    SERVICE_MAP.put("ICtsyApiDispatchService", "kd.bos.service.ctsy.CtsyApiDispatchServiceImpl");
    SERVICE_MAP.put("FormService", "kd.bos.mservice.form.FormServiceImpl");
    SERVICE_MAP.put("FormConfigService", "kd.bos.mservice.form.FormServiceImpl");
    SERVICE_MAP.put("JarDeployService", "kd.bos.service.upgrade.JarDeployServiceImpl");
    SERVICE_MAP.put("MQDeployService", "kd.bos.service.upgrade.MQDeployServiceImpl");
    SERVICE_MAP.put("MetadataService", "kd.bos.service.metadata.MetadataServiceImpl");
    // services of the host that this module asks for
    SERVICE_MAP.put("IInteService", "kd.bos.inte.api.InteServiceImpl");
    SERVICE_MAP.put("IAttachmentModelProxy", "kd.bos.mservice.svc.attach.AttachmentModelProxyImpl");
    SERVICE_MAP.put("IDevService", "kd.bos.devportal.api.DevServiceImpl");
    SERVICE_MAP.put("BosPrintBusinessService", "kd.bos.mservice.print.BosPrintBusinessServiceImpl");
    SERVICE_MAP.put("ScheduleManager", "kd.bos.schedule.api.ScheduleManagerImpl");
    SERVICE_MAP.put("IScheduleDeployService", "kd.bos.schedule.deploy.ScheduleDeployServiceImpl");
    SERVICE_MAP.put("IscWebApiService", "kd.bos.stub.IscWebApiService");
  }

  public static Object getService(String serviceName) {
    String className = SERVICE_MAP.get(serviceName);
    if (className == null) {
      throw new KDException(new ErrorCode("ServiceNotFound", "Service %s was not found."), serviceName);
    }
    Object service = SERVICES.get(className);
    if (service == null) {
      try {
        service = Class.forName(className).newInstance();
      } catch (ReflectiveOperationException | LinkageError e) {
        throw new KDException(e, new ErrorCode("ServiceNotFound", "Service %s (%s) cannot be created."), serviceName, className);
      }
      Object first = SERVICES.putIfAbsent(className, service);
      service = first != null ? first : service;
    }
    return service;
  }

  public static <T> T getService(Class<T> type) {
    return type.cast(getService(type.getSimpleName()));
  }
}
