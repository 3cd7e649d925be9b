/*
 * Lets the user sketch over a blank area or over a photo passed as the intent's data URI, then
 * saves the result as a JPEG and returns its folder and file name to the caller. onCreate decodes,
 * EXIF-rotates and resizes the photo into the background image view, adds a DrawView to the paint
 * layout and wires the pen, eraser, undo, redo and size controls to it. DrawView keeps each
 * finished stroke with its own Paint, so later pen changes leave old strokes untouched. Confirming
 * hides the top and bottom menus and posts setCapture 300 ms later. setCapture writes the paint
 * layout's drawing cache to external app storage, sets the result, finishes and, when the
 * temp_image extra is true, deletes the source photo.
 */
package com.alverio.memotalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.alverio.memotalk.common.CommonUtillity;
import com.alverio.memotalk.common.Const;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * Draw activity
 *
 */

public class MemoPaintActivity extends Activity
{
	private RelativeLayout layoutPaint;						// 스케치를 그리는 레이아웃
	private RelativeLayout layoutPaintTop;					// 취소,확인 버튼이 있는 상단 레이아웃
	private RelativeLayout layoutPaintMenu;					// 펜 사이즈, 펜 색상이 있는 하단 레이아웃
	private DrawView drawViewPaint;							// 그림판 그리기 뷰
	
	private Intent mainIntent;								// 인텐트
	private Handler mHandler;								// 일정시간 딜레이후 스케치 작업저장
	private Runnable mRunnable;								// 일정시간 딜레이후 스케치 작업저장
	private Uri imageData;									// 사진이미지를 가진 경우 전달 Uri데이터 
	
	private String[] penColorId = {"r","b","y","g","black"};// 펜 색깔 저장
	private ImageButton imgBtnPenSize;						// 펜 크기 이미지
	private SeekBar seekBarPenSize;							// 펜 크기 시크바
	private String captureFolder = "";						// 저장할 디렉토리 위치
	private boolean isTempImage = false;					// 사진 이미지의 경우 삭제 여부
	private int penSize = 15;								// 펜 크기값
	private int penColor = Color.BLACK;						// 펜 색상
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memo_paint);
		
		layoutPaint = (RelativeLayout)findViewById(R.id.layoutPaint);
		layoutPaintTop = (RelativeLayout)findViewById(R.id.layoutPaintTop);
		layoutPaintMenu = (RelativeLayout)findViewById(R.id.layoutPaintMenu);
		
		mainIntent = getIntent();
		
		isTempImage = mainIntent.getBooleanExtra("temp_image", false);
		captureFolder = mainIntent.getStringExtra("folder");
		
		imageData = mainIntent.getData();
		
			// 이미지 배경 구성
			if(imageData != null)
			{
				Bitmap image_bitmap = null;
				try
				{
					// 이미지 설정 하기위한 이미지 받기 및 회전값 계산
					image_bitmap = BitmapFactory.decodeFile(imageData.getPath());
					
					// An exception from the EXIF read leaves image_bitmap as decoded but
					// unrotated, since the catch below only prints the trace.
					ExifInterface exif = new ExifInterface(imageData.getPath());
					int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					int exifDegree = CommonUtillity.exifOrientationToDegrees(exifOrientation);
					
					image_bitmap = CommonUtillity.setBitmapRotate(image_bitmap, exifDegree);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				// 기기 사이즈 가져오기
		        DisplayMetrics metrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		        
				// An image that can't be read leaves the background empty.
				if(image_bitmap != null)
				{
					// 이미지 리사이즈
					image_bitmap = CommonUtillity.setImageResizeBitmap(image_bitmap, Const.CONST_CONTENTS_IMAGE_MAX_SIZE_VALUE);
					
					// 이미지 설정 1200
					ImageView imgPhotoBackground = (ImageView)findViewById(R.id.imgPhotoBackground);
					imgPhotoBackground.setOnClickListener(btnClick);
					imgPhotoBackground.setImageBitmap(image_bitmap);
					
					// 이미지가 가로형일 경우 FIT_CENTER로 아닌 경우는 FIT_XY로 설정
					if(image_bitmap.getWidth() > image_bitmap.getHeight())
					{
						// A landscape bitmap keeps its aspect ratio inside the view; a portrait or
						// square one (width not greater than height) is stretched to fill the view
						// in both directions.
						imgPhotoBackground.setScaleType(ScaleType.FIT_CENTER);
					}
					else
					{
						imgPhotoBackground.setScaleType(ScaleType.FIT_XY);
					}
				}
			}

		// 스케치 APP그리는 위치 생성
		drawViewPaint = new DrawView(this);
		// The view must exist before the colour loop below, because the black button's
		// performClick calls drawViewPaint.setPenSetup.
		layoutPaint.addView(drawViewPaint);
		
		// 닫기 버튼
		ImageButton imgBtnClose = (ImageButton)findViewById(R.id.imgBtnClose);
		imgBtnClose.setOnClickListener(btnClick);
		
		// 확인 버튼
		ImageButton imgBtnConfirm = (ImageButton)findViewById(R.id.imgBtnConfirm);
		imgBtnConfirm.setOnClickListener(btnClick);
		
		// 펜 색상 변경
		for(int i = 0; i < penColorId.length; ++i)
		{
			// Button ids imgBtnColor0 to imgBtnColor4 are looked up by name, so index i must match
			// penColorId's order r, b, y, g, black. That order also picks the drawable names in
			// btnColorClick.
			int resID = getResources().getIdentifier("imgBtnColor" + i, "id", "com.alverio.memotalk");
			ImageButton imgBtnColor = (ImageButton)findViewById(resID);
			imgBtnColor.setOnClickListener(btnColorClick);
			if("black".equals(penColorId[i]))
			{
				// Selecting black here replaces the red paint set in DrawView's constructor with a
				// black pen of width penSize (15) and marks the black button active.
				imgBtnColor.performClick(); // 클릭이벤트 처리
			}
		}
		
		// 지우개 버튼
		ImageButton imgBtnEraser = (ImageButton)findViewById(R.id.imgBtnEraser);
		imgBtnEraser.setOnClickListener(btnClick);
		
		// 전체 삭제 버튼
		ImageButton imgBtnAllClear = (ImageButton)findViewById(R.id.imgBtnAllClear);
		imgBtnAllClear.setOnClickListener(btnClick);
		
		// 드로잉 undo
		ImageButton imgBtnUndo = (ImageButton)findViewById(R.id.imgBtnUndo);
		imgBtnUndo.setOnClickListener(btnClick);
		
		// 드로잉 redo
		ImageButton imgBtnRedo = (ImageButton)findViewById(R.id.imgBtnRedo);
		imgBtnRedo.setOnClickListener(btnClick);
		
		// 펜 크기 이미지
		imgBtnPenSize = (ImageButton)findViewById(R.id.imgBtnPenSize);
		Bitmap bitmapPenSize = BitmapFactory.decodeResource(getResources(), R.drawable.black_color_nor);
		// The preview icon's side is penSize times 1.8, truncated: 15 gives 27 pixels, and the
		// maximum of 30 gives 54.
		bitmapPenSize = Bitmap.createScaledBitmap(bitmapPenSize, (int)(penSize * 1.8), (int)(penSize * 1.8), true);
		imgBtnPenSize.setImageBitmap(bitmapPenSize);
		
		// 펜 크기 조정 바
		seekBarPenSize = (SeekBar)findViewById(R.id.seekBarPenSize);
		// The range is 0 to 30. Values of 3 or less are ignored in onProgressChanged, so the pen
		// never gets thinner than 4 and keeps its last larger size.
		seekBarPenSize.setMax(30);
		seekBarPenSize.setProgress(penSize);
		seekBarPenSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
			        boolean fromUser)
			{
				if(progress > 3)
				{
					penSize = progress;
					Bitmap bitmapPenSize = BitmapFactory.decodeResource(getResources(), R.drawable.black_color_nor);
					bitmapPenSize = Bitmap.createScaledBitmap(bitmapPenSize, (int)(penSize * 1.8), (int)(penSize * 1.8), true);
					imgBtnPenSize.setImageBitmap(bitmapPenSize);
					// setPenSetup builds a fresh pen from penColor, so moving the bar also ends
					// eraser mode.
					drawViewPaint.setPenSetup(penColor, penSize);
				}
			}
		});
		
		// 딜레이후 실행할 스케치 캡쳐 작업
        mRunnable = new Runnable()
        {
			@Override
			public void run()
			{
				// Runs on the main thread's Handler 300 ms after the confirm button hid the menus.
				setCapture();
			}
        };
	}
	
	/**
	 * 
	 * 스케치를 캡쳐 하는 함수
	 * 
	 */
	private void setCapture()
	{
		// The name comes from randomFileName, and the file goes directly into the folder named by
		// the folder extra under the app's external files directory.
		String fileName = CommonUtillity.randomFileName("jpg");
		// The drawing cache holds layoutPaint as currently rendered, including the added DrawView.
		// It is resized to the same limit used for the background photo before compression.
		layoutPaint.buildDrawingCache();
		
        // 캡쳐 뷰 비트맵
		Bitmap captureView = CommonUtillity.setImageResizeBitmap(layoutPaint.getDrawingCache(), Const.CONST_CONTENTS_IMAGE_MAX_SIZE_VALUE);
		
		String savePath = "";
		try
		{
			savePath = getApplicationContext().getExternalFilesDir(captureFolder).getAbsolutePath();
			
			File dirs = new File(savePath);
			// The result of mkdirs is not checked, so a directory that could not be made surfaces
			// as an IOException from the stream below.
			if(!dirs.exists()) dirs.mkdirs();
			
			// 이미지 캡쳐 시작
			FileOutputStream fos = new FileOutputStream(savePath + "/" + fileName);
			// Quality 100 is the highest JPEG quality setting.
			captureView.compress(CompressFormat.JPEG, 100, fos);
			fos.close();
			
			// 인텐트에 담기
			mainIntent.putExtra("filepath", captureFolder);
			mainIntent.putExtra("filename", fileName);
			setResult(Activity.RESULT_OK, mainIntent);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setResult(Activity.RESULT_CANCELED);
		}
		finally
		{
			// The finally block finishes the activity whether saving worked or not, and the
			// temporary photo is deleted in both cases. Leaving through the close button does not
			// reach this deletion.
			finish();
			
			// 임시 사진만 삭제하기
			if(isTempImage && imageData != null)
			{
				// URI to Path
				String fileLocation = imageData.getPath();
				File file = new File(fileLocation);
				if(file.exists()) file.delete();
			}
		}
	}
	
	/**
	 * Resets every colour button to its _nor drawable, then gives the pressed one its _act
	 * drawable and a new pen of that colour at the current penSize, which also leaves eraser mode.
	 */
	OnClickListener btnColorClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ImageButton thisImgBtnColor = (ImageButton)v;
			for(int i = 0; i < penColorId.length; ++i)
			{
				int resID = getResources().getIdentifier("imgBtnColor" + i, "id", "com.alverio.memotalk");
				ImageButton imgBtnColor = (ImageButton)findViewById(resID);
				int resImageId = getResources().getIdentifier(String.format("%s_color_nor", penColorId[i]),"drawable", "com.alverio.memotalk");
				imgBtnColor.setImageResource(resImageId);
			}			
			
			switch(v.getId())
			{
			// 빨간색
			case R.id.imgBtnColor0:
				penColor = Color.RED;
				drawViewPaint.setPenSetup(penColor, penSize);
				thisImgBtnColor.setImageResource(R.drawable.r_color_act);
				break;
			
			// 파랑색	
			case R.id.imgBtnColor1:
				penColor = Color.BLUE;
				drawViewPaint.setPenSetup(penColor, penSize);
				thisImgBtnColor.setImageResource(R.drawable.b_color_act);
				break;
				
			// 노란색	
			case R.id.imgBtnColor2:
				penColor = Color.YELLOW;
				drawViewPaint.setPenSetup(penColor, penSize);
				thisImgBtnColor.setImageResource(R.drawable.y_color_act);
				break;
				
			// 녹색	
			case R.id.imgBtnColor3:
				penColor = Color.GREEN;
				drawViewPaint.setPenSetup(penColor, penSize);
				thisImgBtnColor.setImageResource(R.drawable.g_color_act);
				break;
				
			// 검은색	
			case R.id.imgBtnColor4:
				penColor = Color.BLACK;
				drawViewPaint.setPenSetup(penColor, penSize);
				thisImgBtnColor.setImageResource(R.drawable.black_color_act);
				break;					
			}
		}
	};
	
	OnClickListener btnClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				// 스케치 닫기(취소)
				case R.id.imgBtnClose:
					setResult(Activity.RESULT_CANCELED);
					finish();
					break;
					
				// 스케치 확인(완료)
				case R.id.imgBtnConfirm:
					// 상단, 하단 메뉴 숨김
					layoutPaintTop.setVisibility(View.GONE);
					layoutPaintMenu.setVisibility(View.GONE);
					
					// The 300 ms delay gives the menu visibility change a chance to be drawn
					// before setCapture reads the drawing cache.
					mHandler = new Handler();
					mHandler.postDelayed(mRunnable, 300); // 딜레이 
					break;
					
				// 지우개
				case R.id.imgBtnEraser:
					drawViewPaint.setPaintEraser();
					break;
					
				// 전체삭제
				case R.id.imgBtnAllClear:
					drawViewPaint.setAllClear();
					break;
					
				case R.id.imgBtnUndo:
					drawViewPaint.onClickUndo();
					break;
					
				case R.id.imgBtnRedo:
					drawViewPaint.onClickRedo();
					break;
					
				default:
					break;
			}
		}
	};
	
	/**
	 * Keeps committed strokes in paths, drawn in order on each onDraw, and the stroke in progress
	 * in mPath with the current mPaint.
	 */
	protected class DrawView extends View implements OnTouchListener
	{
		private Canvas  mCanvas;
        private Path    mPath;
        private Paint   mPaint;
        private Bitmap	mBitmap;
        /**
         * paths holds committed strokes, oldest first. undonePaths is the redo stack, with the
         * most recently undone stroke last.
         */
        private ArrayList<PathAndPaint> paths = new ArrayList<PathAndPaint>();
        private ArrayList<PathAndPaint> undonePaths = new ArrayList<PathAndPaint>();
        
        
        /**
         * This is the last touch point accepted into the current stroke; the midpoint between it
         * and the next accepted point becomes each curve's end.
         */
        private float mX, mY;
        /**
         * Moves shorter than 4 pixels on both axes are dropped, which avoids tiny segments from
         * touch jitter.
         */
        private static final float TOUCH_TOLERANCE = 4;
        
        public DrawView(Context context)
        {
            super(context);
            
            // Bitmap 세팅
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The bitmap is sized to the full screen in pixels and is drawn first in onDraw.
            mBitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Config.ARGB_8888);
            
            setFocusable(true);
            setFocusableInTouchMode(true);
             
            this.setOnTouchListener(this);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(penColor);

            mPath = new Path();
                       
            mCanvas = new Canvas(mBitmap);
            
            // A software layer gives this view its own offscreen buffer. The eraser's CLEAR
            // strokes therefore make this view's pixels transparent, letting whatever lies behind
            // it, such as the photo, show through.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        public int getColor()
        {
        	return mPaint.getColor();
        }
        
        public void setPenSetup(int c, int size)
        {
        	// A new Paint object is needed rather than changing the old one, because finished
        	// strokes keep a reference to the Paint they were drawn with; changing it would
        	// recolour them.
        	mPaint = new Paint();
        	mPaint.setAntiAlias(true);
        	mPaint.setDither(true);
        	mPaint.setColor(c);
        	mPaint.setStyle(Paint.Style.STROKE);
        	mPaint.setStrokeJoin(Paint.Join.ROUND);
        	mPaint.setStrokeCap(Paint.Cap.ROUND);
        	mPaint.setStrokeWidth(size);
        }
        
        public void setAllClear()
        {
        	// Only committed strokes are removed and undonePaths is kept, so redo can still
        	// restore strokes undone before the clear. Strokes cleared here cannot be brought back
        	// by undo.
        	paths.clear();
        	invalidate();
        }
        
        public void setPaintEraser()
        {
        	mPaint = new Paint();
        	mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // The eraser width is fixed at 30 regardless of penSize. Eraser mode stays active
            // until a colour button or the size bar calls setPenSetup.
            mPaint.setStrokeWidth(30);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            
            // 이전 드로잉
            for (PathAndPaint p : paths)
            {
              canvas.drawPath(p.getPath(), p.getPaint());
            }
            
            // The stroke being drawn is painted last, on top of the committed ones.
            canvas.drawPath(mPath, mPaint);
        }
        
        private void touch_start(float x, float y)
        {
        	// Starting a new stroke drops the redo history.
        	undonePaths.clear();
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        private void touch_move(float x, float y)
        {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
            {
                // Example: from (10,10), a move to (20,12) passes the tolerance (dx 10). It curves
                // with (10,10) as the control point to the midpoint (15,11), and (20,12) becomes
                // the new last point.
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        private void touch_up()
        {
            // Closes the gap between the last curve's midpoint end and the last accepted point.
            mPath.lineTo(mX, mY);
            // The stroke stores the current mPaint and mPath by reference, so mPath is replaced
            // with a new object rather than reset.
            paths.add(new PathAndPaint(mPath, mPaint));
            mPath = new Path();
        }
        
        public void onClickUndo()
        {
        	if (paths.size() > 0)
        	{
        		// Undo moves the newest stroke to the redo stack and redo moves the most recently
        		// undone one back, so alternating calls cycle the same stroke.
        		undonePaths.add(paths.remove(paths.size() - 1));
                invalidate();
        	}
        }
        
        public void onClickRedo()
        {
        	if (undonePaths.size() > 0)
        	{
        		paths.add(undonePaths.remove(undonePaths.size() - 1));
        		invalidate();
        	}
        }

        @Override
        public boolean onTouch(View arg0, MotionEvent event)
        {
            float x = event.getX();
            float y = event.getY();
            
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                    
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                    
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Returning true consumes every event, so the view keeps receiving the MOVE and UP
            // events of the gesture.
            return true;
        }
	}
	
	/**
	 * Pairs a stroke's Path with the Paint it was drawn with, so each stroke keeps its own colour,
	 * width and erase mode when the pen changes.
	 */
	private class PathAndPaint
	{
		private Path path;
		private Paint paint;
		
		public PathAndPaint(Path path, Paint paint)
		{
			this.path = path;
			this.paint = paint;
		}
		
		public void setPath(Path path)
		{
			this.path = path;
		}
		
		public Path getPath()
		{
			return this.path;
		}
		
		public Paint getPaint()
		{
			return this.paint;
		}
		
		public void setPaint(Paint paint)
		{
			this.paint = paint;
		}
	}
}
