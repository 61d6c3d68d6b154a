/*
 * Callback contract that receives a TakeExceptionArgs when the service fails.
 */
package kd.bos.mservice.form.extpoint;

import kd.bos.mservice.form.extpoint.event.TakeExceptionArgs;

public interface ILightExtMockTestExtPoint {

    /**
     * 当服务异常后，可以选择在此方法中处理自己业务相关的异常问题，如：释放自定义的对象、中间数据等
     */
    void takeException(TakeExceptionArgs args);
}
