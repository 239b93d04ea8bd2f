package com.drasavia.httpcommunication;

/**
 * HTTP 통신으로 받기 하는 클래스
 * 
 * 
 */
public interface IResponseReceiver {
	/**
	 * 수행 결과를 전달받는 메소드
	 * @param message 응답 메시지
	 */
	void receive(String message);
	/**
	 * 에러가 발생했을 경우 처리한다.
	 * @param errId 요청 메시지 아이디
	 * @param errMsg 에러 메시지
	 */
	void onError(int errId, String errMsg);
}
