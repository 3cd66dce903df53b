package com.lanvivel.missedcallalertplus.lib;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * 고점, 저점 구분안하고 한번에 right or left 이동 함수
 */
public class Lanvivel2SlideButton
{
    private String TAG = "Deowave2SlideButton";

    private Context mThis = null;
    private Button mButton = null;

    private float mTouchX = 0.0f;

    private int mButtonOrignLeft =0;
    private int mButtonOrignRight =0;

    private int mLeftMovePixel =0;   // 터치를 시작하는 지점을 0으로 했을때, 좌측으로 이동가능한 픽셀. 음수로 입력해야 함
    private int mRightMovePixel =0;  // 터치를 시작하는 지점을 0으로 했을때, 우측으로 이동가능한 픽셀.


    /**
     * Both thresholds are measured from the x where the touch went down. The left one is negative
     * and the right one positive.
     */
    public Lanvivel2SlideButton(Context pThis, Button pButton, int pLeftMovePixel, int pRightMovePixel) {
        mThis = pThis;
        mButton = pButton;
        mLeftMovePixel =pLeftMovePixel;
        mRightMovePixel =pRightMovePixel;
    }

    // 리턴값: 1 = 오른쪽 끝 도달, -1 = 왼쪽 끝 도달, 0 = 그 외
    public int onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG,"onTouchEvent(): ACTION_DOWN");

                // The original bounds are captured only while both are still 0, i.e. on the first
                // down. Later drags snap back to that same position.
                if (mButtonOrignLeft == 0 && mButtonOrignRight ==0) {
                    mButtonOrignLeft = mButton.getLeft();
                    mButtonOrignRight = mButton.getRight();
                }

                mTouchX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                Log.d(TAG,"onTouchEvent(): ACTION_MOVE");

                // ACTION_DOWN과 비교한 거리 계산.
                // 좌 -> 우 라면 +, 우 -> 좌 라면 -가 된다.
                // 좌 -> 우 라면 0 ~ +a까지 값이 진행되고
                // 우 -> 좌 라면 0 ~ -b까지 값이 진행된다고 생각하면 된다.
                int distance = (int)(event.getX() - mTouchX);
                Log.e(TAG,"onTouchEvent(): distance="+distance);

                // 왼쪽으로 드래깅 중이고, 임계값에 도달하면 -1을 리턴하고
                if (distance <= mLeftMovePixel) {
                    // For example, with -200 and 200: a drag of -250 returns -1 and leaves the
                    // button where it was last moved, while a drag of 120 shifts both edges right
                    // by 120.
                    return -1;
                }
                // 오른쪽으로 드래깅 중이고, 임계값에 도달하면 1을 리턴한다.
                else if (distance >= mRightMovePixel) {
                    return 1;
                }
                // 그외의 값은 진행중인 이벤트로 간주.
                else {
                    mButton.setLeft(mButtonOrignLeft + distance);
                    mButton.setRight(mButtonOrignRight + distance);
                }

                break;

            case MotionEvent.ACTION_UP:
                // Releasing restores the captured bounds, even after an end was reached.
                Log.d(TAG,"onTouchEvent(): ACTION_UP");

                // 원래 위치로 되돌림
                mButton.setLeft(mButtonOrignLeft);
                mButton.setRight(mButtonOrignRight);

                break;

            default:
                break;
        }

        // Down, up and in-range moves all return 0.
        return 0;
    }

}
