package kr.galrirel.keeper.v2.data

import java.io.Serializable

/**
 * Implements Serializable so instances can be passed in Java serialization; defaults describe a
 * 1080x1920 full-screen area at origin.
 */
data class LayoutData(  //레이아웃 데이터
    var lane: String = "", //위치가 잡힌 레이어
    var top: Int = 0,  //Y위치
    var left: Int = 0, //X위치
    var width: Int = 1080,    //가로크기
    var height: Int = 1920,   //세로크기
    var type: String = "",    //데이터 타입
    var resize: String = "",  //리사이징 타입
    var value: String? = null //데이터가지고 있는 속성 값
): Serializable
