/*
 * Shared string keys for the RPC attachments that the consumer and provider filters write and
 * read, plus filter names. Both sides must use the same key for a value to arrive.
 */
package cn.com.telmezo.commons.dubbo.filter;

/**
 * 静态参数
 *
 */
public class Contants {

	/**
	 * dubbo的过滤器名称
	 */
	public static final String FILTER_CONSUMER = "reference";
	public static final String FILTER_PROVIDER = "provider";


	/** 业务对象的组装类型 */
	public static final String DTO_ASSEMBLE_REQUIRE_TYPE = "_DTO_ASSEMBLE_REQUIRE_TYPE_";
	
	/**
	 * 调用信息
	 */
	public static final String INVOKE_INFO = "_INVOKE_INFO_";
	/**
	 * Carries the id from InvokeIdHolder on the consumer to the provider.
	 */
	public static final String INVOKE_ID = "_INVOKE_ID_";

	/** 分页信息 */
	public static final String PAGING_TOTAL = "PAGING_TOTAL";
	/**
	 * The provider sets this on the result. The consumer parses it with Boolean.parseBoolean, so
	 * an absent value reads as false.
	 */
	public static final String PAGING_HAS_NEXT_PAGE = "PAGING_HAS_NEXT_PAGE";

	/** application contextPath */
	public static final String WEB_CONTEXT_PATH = "_WEB_CONTEXT_PATH_";
	
	/** 分布式事务 */
	public static final String TX_INFO_CURRENT_ADDRESS = "_TX_INFO_CURRENT_ADDRESS_";
	public static final String TX_INFO_DISTRIBUTED_TRANSACTION_ID = "_TX_INFO_DISTRIBUTED_TRANSACTION_ID_";
	
	/** 会话信息 */
	public static final String SESSION_ID = "_SESSION_ID_";

	/** 业务功能编号 */
	public static final String FUNC_CODE = "_FUNC_CODE_";
    /** 依赖功能编号 */
	public static final String FUNC_DEPENDENCE_CODE = "_FUNC_DEPENDENCE_CODE_";
	/** 非http请求包含用户信息的键 */
	public static final String NON_REQUEST_USER_KEY = "_NON_REQUEST_USER_KEY_";
}
