package cn.com.telmezo.commons.vo.util;

import cn.com.telmezo.commons.exception.BusinessException;
import cn.com.telmezo.commons.vo.Status;

/**
 * <p>
 * 功能：Status状态变更的辅助方法
 * </p>
 *
 */
public class StatusUtils {

    /**
     * <p>
     * 功能：把状态改为可用。修改前已为可用时返回false，否则返回状态是否发生改变。
     * </p>
     * @param status
     * @return
     */
    public static boolean doEnable(Status status) {
        //修改前已为可用，则本次不发生变化
        if(status.isEnable()) {
            return false;
        }
        // Reached only when the status was not enabled before, so the result reports what doEnable
        // itself changed.
        return status.doEnable().isChanged();
    }
    
    /**
     * <p>
     * 功能：把状态改为不可用。修改前已为不可用时返回false，否则返回状态是否发生改变。
     * </p>
     * @param status
     * @return
     */
    public static boolean doDisable(Status status) {
        //修改前已为不可用，则本次不发生变化
        if(status.isDisable()) {
            return false;
        }
        return status.doDisable().isChanged();
    }
    
    /**
     * <p>
     * 功能：把状态改为归档。修改前已为归档时返回false，否则返回状态是否发生改变。
     * </p>
     * @param status
     * @return
     */
    public static boolean doArchive(Status status) {
        //修改前已为归档，则本次不发生变化
        if(status.isArchive()) {
            return false;
        }
        return status.doArchive().isChanged();
    }
    
    /**
     * <p>
     * 功能：把已归档的记录解封为可用，记录未归档时抛出BusinessException
     * </p>
     * @param status
     * @return
     */
    public static boolean doUnArchiveToEnable(Status status) { 
        // Unarchiving is allowed only from the archived state; any other state throws before the
        // status is touched.
        if(!status.isArchive()) {
            throw new BusinessException("没有封存的记录不能解封。");
        }
        // Leaves the archived state by enabling; doUnArchiveToDisable does the same by disabling.
        return status.doEnable().isChanged();
    }
    
    /**
     * <p>
     * 功能：把已归档的记录解封为不可用，记录未归档时抛出BusinessException
     * </p>
     * @param status
     * @return
     */
    public static boolean doUnArchiveToDisable(Status status) {         
        if(!status.isArchive()) {
            throw new BusinessException("没有封存的记录不能解封。");
        }
        return status.doDisable().isChanged();
    }
}
