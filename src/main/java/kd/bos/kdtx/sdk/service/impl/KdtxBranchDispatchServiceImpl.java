/*
 * Runs one TCC branch step (try, confirm or cancel) on a service object found by reflection. Each
 * public entry maps to a TCCMethod and calls invoke, which decodes the business parameter from the
 * BranchInvokerParam in paras[0], finds or creates the service object, then finds a public method
 * by name, ignoring case, and by parameter count. The service objects and Methods are cached in
 * two concurrent maps shared by every call on this instance, each filled under double-checked
 * locking. Reflection failures are written to the response header and rethrown as KdtxException;
 * exceptions thrown by the target become BranchBizException.
 */
package kd.bos.kdtx.sdk.service.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.kdtx.common.constant.TCCMethod;
import kd.bos.kdtx.common.dto.BranchInvokerParam;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.invoke.BranchBizException;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.service.KdtxSerializer;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.response.ResponseHeader;
import kd.bos.util.StringUtils;

/**
 * kdtx sdk 方式调用分支事务。 分支事务发现提供给try\confirm\cancel 三个方法。
 */
public class KdtxBranchDispatchServiceImpl implements DtxBranchDispatchService {
	private static final Log log = LogFactory.getLog(KdtxBranchDispatchServiceImpl.class);

	/**
	 * Keyed by appServiceFactory and resourceName joined with no separator, so factory "a.F" and
	 * resource "svc" give "a.Fsvc"; entries stay for the life of this instance.
	 */
	private Map<String, Object> serviceObjectMap = new ConcurrentHashMap<>();
	/**
	 * Keyed as class name, method name and parameter count joined by '#'; only successful lookups
	 * are stored.
	 */
	private Map<String, Method> serviceMethodMap = new ConcurrentHashMap<>();

	@Override
	public void prepare(String appServiceFactory, String resourceName, Object... paras) throws Exception {
		// The try result is dropped; only commit hands back what invoke returns.
		invoke(appServiceFactory, resourceName, TCCMethod.TRY, paras);
	}

	@Override
	public Object commit(String appServiceFactory, String resourceName, Object... paras) throws Exception {
		return invoke(appServiceFactory, resourceName, TCCMethod.CONFIRM, paras);
	}

	@Override
	public void rollback(String appServiceFactory, String resourceName, Object... paras) throws Exception {
		invoke(appServiceFactory, resourceName, TCCMethod.CANCEL, paras);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private Object invoke(String appServiceFactory, String resourceName, TCCMethod tccMethod, Object... paras) {
		String serviceKey = appServiceFactory + resourceName;
		Object result = null;
		try {
			// Only the first argument is read; an empty array or a different type throws an
			// exception that none of the catch clauses below handle.
			BranchInvokerParam branchInvokerParam = (BranchInvokerParam)paras[0];

			// The parameter is decoded before the service lookup, so an unknown paramType class
			// fails before any service object is created or cached.
			Object paramObject = getBizParam(branchInvokerParam);

			// 优先用缓存的服务对象
			Object serviceObject = serviceObjectMap.get(serviceKey);
			if (serviceObject == null) {
				synchronized (serviceObjectMap) {
					// Second read under the lock stops two threads from creating separate service
					// objects for the same key.
					serviceObject = serviceObjectMap.get(serviceKey);
					if (serviceObject == null) {
						// 资源名为全类名时，优先直接实例化该实现类
						if (resourceName.contains(".")) {
							try {
								serviceObject = Class.forName(resourceName).newInstance();
							} catch (Exception e) {
								// A failed instantiation only logs, leaving serviceObject null so
								// the factory path below is tried.
								log.error("New Instance ERROR! resourceName: ", resourceName);
							}
						}
						if (serviceObject == null) {
							Class<?> factory = TypesContainer.getOrRegister(appServiceFactory);
							// getService is invoked with a null target, which reflection accepts
							// only for a static method.
							serviceObject = factory.getMethod("getService", String.class).invoke(null, resourceName);
						}
						serviceObjectMap.put(serviceKey, serviceObject);
					}
				}
			}

			Method serviceMethod = this.findServiceMethod(serviceObject.getClass(), tccMethod.getName(),
				tccMethod.getMethodParamCount());
			// A two-parameter method gets the decoded parameter plus the previous step's decoded
			// return; only this branch sets result, so one-parameter methods yield null.
			if (serviceMethod.getParameterCount() == 2) {
				result = serviceMethod.invoke(serviceObject, paramObject, getLastReturn(branchInvokerParam));
			} else {
				serviceMethod.invoke(serviceObject, paramObject);
			}
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException e) {
			this.setResponseError(e);
			String msg = String.format(ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "KdtxDispatchServiceImpl_0",
				"bos-kdtx-sdk", new Object[0]), Instance.getAppName(), resourceName, tccMethod, e.getMessage());
			throw new KdtxException(msg, e);
		} catch (InvocationTargetException e) {
			String msg = String.format(ResManager.loadKDString("调用服务%1$s.%2$s的方法%3$s失败:%4$s", "KdtxDispatchServiceImpl_0",
				"bos-kdtx-sdk", new Object[0]), Instance.getAppName(), resourceName, tccMethod,
				e.getTargetException().getMessage());
			this.setResponseError(e);
			// The target's own exception becomes the cause, so callers see the business error
			// rather than the reflection wrapper.
			throw new BranchBizException(msg, e.getTargetException());
		} catch (ClassNotFoundException e) {
			// Raised by getBizParam when paramType names a class that cannot be loaded.
			throw new KdtxException("kdtx branch invoker class not found error", e);
		}
		return result;
	}

	/**
	 * Three paths: paramType with bytes deserializes the bytes; paramType without bytes parses
	 * paramStr as JSON into that class; no paramType uses the attachment's serializer if any,
	 * otherwise JSON, through deserialize.
	 */
	private Object getBizParam(BranchInvokerParam branchInvokerParam) throws ClassNotFoundException {
		Object bizParam = null;
		if (StringUtils.isNotEmpty(branchInvokerParam.getParamType())) {// 指定了参数类型
			byte[] paramBytes = branchInvokerParam.getParasBytes();
			if (paramBytes != null && paramBytes.length > 0) {// 有序列化字节时直接反序列化
				bizParam = JsonUtils.deSerialization(paramBytes);
			} else {// json方式
				Class paramClz = Class.forName(branchInvokerParam.getParamType());
				bizParam = JsonUtils.parseJson(branchInvokerParam.getParamStr(), paramClz);
			}
		} else {// 用户自定义序列化方式
			String serializer =
				branchInvokerParam.getAttachment() != null ? branchInvokerParam.getAttachment().getSerializer() : null;
			bizParam = this.deserialize(branchInvokerParam.getParasBytes(), serializer);
		}
		return bizParam;
	}

	private Object getLastReturn(BranchInvokerParam branchInvokerParam) {
		byte[] lastReturn = branchInvokerParam.getLastReturn();
		// Only null is checked here; a non-null array goes to deSerialization whatever its length.
		if (lastReturn != null) {
			return JsonUtils.deSerialization(lastReturn);
		}
		return null;
	}

	/**
	 * 反射调用方法出现异常时，将错误写入响应头，供调用方显示。
	 *
	 * @param ex
	 */
	private void setResponseError(Exception ex) {
		if (ex instanceof InvocationTargetException) {
			Throwable cause = ((InvocationTargetException)ex).getTargetException();
			// Walks the target's cause chain and uses the first KDException's error code;
			// otherwise the code is built below, e.g. "mserviceInvoke/NoSuchMethodException" with
			// that exception's message.
			while (cause != null) {
				if (cause instanceof KDException) {
					ResponseHeader.get().error(((KDException)cause).getErrorCode());
					return;
				}
				cause = cause.getCause();
			}
		}
		ErrorCode errorCode = new ErrorCode("mserviceInvoke/" + ex.getClass().getSimpleName(), ex.getMessage());
		ResponseHeader.get().error(errorCode);

	}

	private Method findServiceMethod(Class<?> clazz, String method, int parameterLength) {
		String key = clazz.getName() + '#' + method + '#' + parameterLength;
		Method serviceMethod = serviceMethodMap.get(key);
		if (serviceMethod == null) {
			synchronized (serviceMethodMap) {
				serviceMethod = serviceMethodMap.get(key);
				if (serviceMethod == null) {
					for (Method m : clazz.getMethods()) {
						// The first match in getMethods order wins, and the JDK does not fix that
						// order, so overloads differing only in name case or parameter types are
						// ambiguous.
						if (m.getName().equalsIgnoreCase(method) && m.getParameterCount() == parameterLength) {
							serviceMethod = m;
							serviceMethodMap.put(key, serviceMethod);
							break;
						}
					}
				}
			}
			// Misses are not cached, so each later call with the same key scans the methods again
			// before throwing.
			if (serviceMethod == null) {
				throw new KDException(
						new ErrorCode("###",
								ResManager.loadKDString("未发现类%1$s的方法%2$s", "KdtxDispatchServiceImpl_1", "bos-kdtx-sdk",
										new Object[0])),
					new Object[] {clazz.getName(), method});
			}
		}
		return serviceMethod;
	}

	/**
	 * 反序列化参数：指定了序列化器时使用该序列化器，否则使用json方式。
	 */
	private Object deserialize(byte[] param, String serializerStr) {
		// Null or empty bytes give null, whichever serializer is named.
		if (param == null || param.length == 0) {
			return null;
		}

		if (StringUtils.isNotEmpty(serializerStr)) {
			try {
				// The serializer class is loaded and built through its no-arg constructor on every
				// call; any failure, including a class that is not a KdtxSerializer, becomes a
				// KdtxException.
				KdtxSerializer serializer = (KdtxSerializer)Class.forName(serializerStr).newInstance();
				return serializer.deserialize(param);
			} catch (Exception e) {
				throw new KdtxException("deserialize error", e);
			}
		} else {// json方式
			return JsonUtils.deSerialization(param);
		}
	}
}
