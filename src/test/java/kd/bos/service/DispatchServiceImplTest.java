/*
 * Tests the dispatcher found through ServiceLookup. invoke takes a factory class name, a service
 * name, a method name and arguments, gets the service from the factory and calls the method whose
 * name matches regardless of case. On failure it both throws and records an error code in
 * ResponseHeader. The recorded code is ServiceNotFound, "mserviceInvoke/" with the exception's
 * simple name, or the code of a KDException found in the cause chain.
 */
package kd.bos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.response.ResponseHeader;
import kd.bos.service.lookup.ServiceLookup;

class DispatchServiceImplTest {
  static final String FACTORY = "kd.bos.service.ServiceFactory";
  static final DispatchService DISPATCH = ServiceLookup.lookup(DispatchService.class, "BOS.bos");

  /** A factory of the kind the dispatcher loads by name, serving a service that fails. */
  public static class FailingFactory {
    /**
     * The service name is ignored, so any name reaches fail.
     */
    public static Object getService(String name) {
      return new FailingFactory();
    }

    public void fail(String code) throws IOException {
      // With a code, the KDException sits two causes below the IOException; with null, the
      // IOException has no cause at all.
      throw new IOException("outer", code == null ? null : new IllegalStateException(new KDException(new ErrorCode(code, "inner"))));
    }
  }

  @Test
  void callsTheNamedServiceMethodIgnoringCase() {
    // The upper-case method name still finds loadOperationTypes.
    Object result = DISPATCH.invoke(FACTORY, "DMElementTypeService", "LOADOPERATIONTYPES");
    assertTrue(((String) result).contains("\"id\":\"save\""));
  }

  @Test
  void unknownMethodOrServiceThrowsKDException() {
    KDException e = assertThrows(KDException.class, () -> DISPATCH.invoke(FACTORY, "DMElementTypeService", "nosuch"));
    assertTrue(e.getMessage().contains("nosuch"));
    e = assertThrows(KDException.class, () -> DISPATCH.invoke(FACTORY, "NoSuchService", "run"));
    assertEquals("ServiceNotFound", e.getErrorCode().getCode());
    assertEquals("ServiceNotFound", ResponseHeader.get().getErrorCode().getCode());
  }

  @Test
  void argumentsThatDoNotFitRecordAnErrorAndThrow() {
    // The dispatcher invokes itself here, and 42 where the inner invoke expects its argument array
    // makes reflection throw IllegalArgumentException. That exception comes back wrapped in a
    // RuntimeException whose message names the service.
    RuntimeException e = assertThrows(RuntimeException.class,
        () -> DISPATCH.invoke(FACTORY, "DispatchService", "invoke", FACTORY, "DMElementTypeService", "loadOperationTypes", 42));
    assertSame(IllegalArgumentException.class, e.getCause().getClass());
    assertTrue(e.getMessage().contains("DispatchService"));
    assertEquals("mserviceInvoke/IllegalArgumentException", ResponseHeader.get().getErrorCode().getCode());
  }

  @Test
  void serviceExceptionsKeepTheirKDErrorCode() {
    String factory = FailingFactory.class.getName();
    RuntimeException e = assertThrows(RuntimeException.class, () -> DISPATCH.invoke(factory, "failing", "fail", "own/code"));
    assertSame(IOException.class, e.getCause().getClass());
    // The code is taken from the KDException found through the cause chain, not from the outer
    // IOException.
    assertEquals("own/code", ResponseHeader.get().getErrorCode().getCode());

    e = assertThrows(RuntimeException.class, () -> DISPATCH.invoke(factory, "failing", "fail", (Object) null));
    // Without a KDException in the chain the code falls back to the reflective exception's name.
    assertEquals("mserviceInvoke/InvocationTargetException", ResponseHeader.get().getErrorCode().getCode());

    // a runtime exception of the service comes out unchanged: here the KDException of a nested call
    KDException nested = assertThrows(KDException.class,
        () -> DISPATCH.invoke(FACTORY, "DispatchService", "invoke", FACTORY, "DMElementTypeService", "nosuch", new Object[0]));
    assertEquals("###", nested.getErrorCode().getCode());
    assertEquals("###", ResponseHeader.get().getErrorCode().getCode());
  }
}
