/*
 * Holds a needCommit flag and an optional throwable, and prints both as brace-wrapped text.
 */
package cn.com.telmezo.commons.interceptor;

public class TccCommitInfo {
	private boolean needCommit ;
	private Throwable excception ;
	
	/**
	 * @return the needCommit
	 */
	public boolean isNeedCommit() {
		return needCommit;
	}
	/**
	 * @param needCommit the needCommit to set
	 */
	public void setNeedCommit(boolean needCommit) {
		this.needCommit = needCommit;
	}
	/**
	 * @return the excception
	 */
	public Throwable getExcception() {
		return excception;
	}
	/**
	 * @param excception the excception to set
	 */
	public void setExcception(Throwable excception) {
		this.excception = excception;
	}
	
    public String toString(){
    	StringBuilder sb = new StringBuilder() ;
    	sb.append("{") ;
    	sb.append("needCommit:") ;
    	sb.append(needCommit) ;
    	sb.append(",") ;
    	sb.append("excception:") ;
    	// Only the message is printed, not the class or stack trace. A throwable whose message is
    	// null prints null, the same as no throwable, for example
    	// {needCommit:true,excception:null}.
    	if(excception == null){
    		sb.append("null") ;
    	}else{
    		sb.append(excception.getMessage()) ;
    	}
    	sb.append("}") ;
    	return sb.toString() ;
    }
	
	
}
