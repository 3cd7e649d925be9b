package com.alverio.memotalk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alverio.memotalk.R;
import com.alverio.memotalk.common.CommonUtillity;
import com.alverio.memotalk.common.Const;
import com.alverio.memotalk.custom.AudioPlayer;
import com.alverio.memotalk.model.MemoMessageEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoTalkAdapter extends RecyclerView.Adapter<MemoTalkAdapter.ViewHolder> {
    /**
     * Assigned from the constructor argument without copying, so add() and the caller work on one
     * list.
     */
    private ArrayList<MemoMessageEntity> memoMessageList = null;
    private Context context;
    /**
     * Half of this width drives the photo sample size, and 1.5 times that half is the resize
     * target for thumbnails.
     */
    private int imageWSize;
    /**
     * Values 1 and 2 select their own bubbles and colors; any other value uses the third set.
     */
    private int iTheme;

    private String regex = "([\\p{Alnum}]+)://([a-z0-9.\\-&/%=?:@#$(),.+;~\\_]+)";
    /**
     * Compiled once per adapter and reused on every bind.
     */
    private Pattern pattern = Pattern.compile(this.regex, Pattern.CASE_INSENSITIVE);

    /**
     * A layout without one of these ids leaves that field null, so bind code touches only the view
     * its layout case uses.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textMsg;
        public ImageView imageMsg;
        public AudioPlayer audioPlayer;

        public ViewHolder(View itemView) {
            super(itemView);
            textMsg = (TextView) itemView.findViewById(R.id.message);
            imageMsg = (ImageView) itemView.findViewById(R.id.photo);
            audioPlayer = (AudioPlayer) itemView.findViewById(R.id.audioPlayer);
        }
    }

    public MemoTalkAdapter(Context context, ArrayList<MemoMessageEntity> memoMessageList, int imageWSize, int iTheme) {
        this.context = context;
        this.memoMessageList = memoMessageList;
        this.imageWSize = imageWSize;
        this.iTheme = iTheme;
    }

    /**
     * Affects only rows bound after the call; rows already on screen keep their colors until they
     * are rebound.
     */
    public void setTheme(int iTheme) {
        this.iTheme = iTheme;
    }

    /**
     * The returned id goes straight to inflate. Movies and unknown memo types fall back to the
     * photo cell of the same sender.
     */
    @Override
    public int getItemViewType(int position) {
        int cell_id = R.layout.cell_text_i;
        MemoMessageEntity item = memoMessageList.get(position);

        if (item.getUser() == MemoMessageEntity.userEnum.I) {
            if (item.getMemoTp() == Const.CONST_CONTENTS_TEXT) {
                cell_id = R.layout.cell_text_i;
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_PHOTO ||
                    item.getMemoTp() == Const.CONST_CONTENTS_PAINT ||
                    item.getMemoTp() == Const.CONST_CONTENTS_LOCATION ||
                    item.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE) {
                cell_id = R.layout.cell_photo_i;
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_MOVIE) {
                cell_id = R.layout.cell_photo_i;
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_RECORD) {
                cell_id = R.layout.cell_record_i;
            } else {
                cell_id = R.layout.cell_photo_i;
            }
        } else if (item.getUser() == MemoMessageEntity.userEnum.You) {
            if (item.getMemoTp() == Const.CONST_CONTENTS_TEXT) {
                cell_id = R.layout.cell_text_you;
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_PHOTO ||
                    item.getMemoTp() == Const.CONST_CONTENTS_PAINT ||
                    item.getMemoTp() == Const.CONST_CONTENTS_LOCATION ||
                    item.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE) {
                cell_id = R.layout.cell_photo_you;
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_MOVIE) {
                cell_id = R.layout.cell_photo_you;
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_RECORD) {
                cell_id = R.layout.cell_record_you;
            } else {
                cell_id = R.layout.cell_photo_you;
            }
        } else {
            cell_id = R.layout.cell_date_line;
        }

        return cell_id;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        MemoMessageEntity item = memoMessageList.get(position);

        // For the date separator, the content is framed by dashes. Theme 2 and the default share
        // one text color.
        if (item.getUser() == MemoMessageEntity.userEnum.Line) {
            if (iTheme == 1) {
                viewHolder.textMsg.setTextColor(Color.parseColor("#5d5d5d"));
            } else if (iTheme == 2) {
                viewHolder.textMsg.setTextColor(Color.parseColor("#9e9e9e"));
            } else {
                viewHolder.textMsg.setTextColor(Color.parseColor("#9e9e9e"));
            }

            // The content is passed as an argument rather than as part of the pattern, so a % in
            // it is printed as is.
            viewHolder.textMsg.setText(String.format(" ------------------- " + "  %s  " + " ------------------- ", item.getContent()));
        } else {
            // The bubble background and text color depend on both sender and theme. Only You in
            // theme 1 gets a text color different from the rest.
            if (item.getMemoTp() == Const.CONST_CONTENTS_TEXT) {
                if (item.getUser() == MemoMessageEntity.userEnum.I) {
                    if (iTheme == 1) {
                        viewHolder.textMsg.setBackgroundResource(R.drawable.speech_bubble1_i);
                        viewHolder.textMsg.setTextColor(Color.parseColor("#ffffff"));
                    } else if (iTheme == 2) {
                        viewHolder.textMsg.setBackgroundResource(R.drawable.speech_bubble2_i);
                        viewHolder.textMsg.setTextColor(Color.parseColor("#ffffff"));
                    } else {
                        viewHolder.textMsg.setBackgroundResource(R.drawable.speech_bubble3_i);
                        viewHolder.textMsg.setTextColor(Color.parseColor("#ffffff"));
                    }
                } else if (item.getUser() == MemoMessageEntity.userEnum.You) {
                    if (iTheme == 1) {
                        viewHolder.textMsg.setBackgroundResource(R.drawable.speech_bubble1_y);
                        viewHolder.textMsg.setTextColor(Color.parseColor("#5d5d5d"));
                    } else if (iTheme == 2) {
                        viewHolder.textMsg.setBackgroundResource(R.drawable.speech_bubble2_y);
                        viewHolder.textMsg.setTextColor(Color.parseColor("#ffffff"));
                    } else {
                        viewHolder.textMsg.setBackgroundResource(R.drawable.speech_bubble3_y);
                        viewHolder.textMsg.setTextColor(Color.parseColor("#ffffff"));
                    }
                }

                String content = item.getContent();
                // Pattern.matcher throws on null, so a text memo must have non-null content.
                Matcher m = pattern.matcher(content);

                // find(0) resets the matcher and searches from the start of the text.
                if (m.find(0)) {
                    String url = content.substring(m.start(), m.end()); // 검색키 얻기
                    // The text stays as written; only its links are underlined.
                    SpannableString mText = new SpannableString(content);
                    // The reset makes the loop start again from the beginning, so the first match,
                    // already found above, is underlined too.
                    m.reset();
                    while (m.find()) {
                        mText.setSpan(new UnderlineSpan(), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // Only the first URL is stored in the tag; later links are underlined but not
                    // tagged.
                    viewHolder.textMsg.setTag(url);
                    viewHolder.textMsg.setText(mText); // 정상출력
                } else {
                    // Clears any tag left on a recycled holder, so a plain message never carries
                    // an earlier row's URL.
                    viewHolder.textMsg.setTag(null);
                    viewHolder.textMsg.setText(content);
                }

            } else if (item.getMemoTp() == Const.CONST_CONTENTS_PHOTO ||
                    item.getMemoTp() == Const.CONST_CONTENTS_PAINT ||
                    item.getMemoTp() == Const.CONST_CONTENTS_LOCATION ||
                    item.getMemoTp() == Const.CONST_CONTENTS_WEB_CAPTURE) {
                Bitmap bitmap = cacheBitmap(context.getExternalFilesDir(item.getFilePath()).getAbsolutePath(), item.getFileName());
                // Rounding runs on every bind; the cache file holds the image without the rounded
                // corners.
                bitmap = CommonUtillity.setImageRoundCorner(bitmap, CommonUtillity.DpToPixel(context, 5));

                viewHolder.imageMsg.setImageBitmap(bitmap);
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_MOVIE) {
                Bitmap bitmap = cacheBitmapMovie(context.getExternalFilesDir(item.getFilePath()).getAbsolutePath(), item.getFileName());
                bitmap = CommonUtillity.setImageRoundCorner(bitmap, CommonUtillity.DpToPixel(context, 5));

                // The play icon bitmap is passed to setImageMergerBitmap along with the rounded
                // frame.
                bitmap = CommonUtillity.setImageMergerBitmap(bitmap,
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.list_video_play_ic));

                viewHolder.imageMsg.setImageBitmap(bitmap);
            } else if (item.getMemoTp() == Const.CONST_CONTENTS_RECORD) {
                // The AudioPlayer receives the full path; this method does not check that the file
                // exists.
                String filePath = context.getExternalFilesDir(item.getFilePath()) + "/" + item.getFileName();

                viewHolder.audioPlayer.setAudioFile(filePath);
            }
        }

        // Tagging the row with its message lets code that holds only the view get back to the
        // entity.
        viewHolder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return memoMessageList.size();
    }

    /**
     * Appends without notifying, so the caller must call a notify method before the new bubble
     * appears.
     */
    public void add(MemoMessageEntity memoMessageEntity) {
        memoMessageList.add(memoMessageEntity);
    }

    /**
     * Looks up "talk_" plus the file name with its extension replaced by .jpg, and creates it from
     * a FULL_SCREEN_KIND frame when it is missing. fileName must contain a dot, or substring
     * throws.
     */
    private Bitmap cacheBitmapMovie(String filePath, String fileName) {
        int nameIdx = fileName.lastIndexOf(".");
        String tmpFileName = fileName.substring(0, nameIdx);

        String cacheFilePath = context.getExternalCacheDir() + "/talk_" + tmpFileName + ".jpg";

        Bitmap bitmap = null;
        try {
            File f = new File(cacheFilePath);

            if (f.isFile()) {
                bitmap = BitmapFactory.decodeFile(cacheFilePath);
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(filePath + "/" + fileName, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                // A movie that is gone or can't be decoded shows not_found_image and caches nothing.
                if (bitmap == null) return BitmapFactory.decodeResource(context.getResources(), R.drawable.not_found_image);

                // Example: imageWSize 1080 gives (540) * 1.5 = 810 as the resize target.
                bitmap = CommonUtillity.setImageResizeBitmap(bitmap, (int) (((imageWSize / 2) * 1.5)));

                FileOutputStream fos = new FileOutputStream(cacheFilePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns the cached "talk_" thumbnail if present. Otherwise it builds one, writes it as JPEG
     * at quality 80 and returns it. A missing or undecodable source returns not_found_image and
     * writes nothing.
     */
    private Bitmap cacheBitmap(String filePath, String fileName) {
        // The cache key is the file name only; filePath is not part of it.
        String cacheFilePath = context.getExternalCacheDir() + "/talk_" + fileName;

        Bitmap bitmap = null;
        try {
            File f = new File(cacheFilePath);

            if (f.isFile()) {
                bitmap = BitmapFactory.decodeFile(cacheFilePath);
            } else {
                File f2 = new File(filePath + "/" + fileName);
                if (!f2.isFile()) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.not_found_image);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // The first pass reads only the dimensions into options, without allocating
                    // pixels.
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(filePath + "/" + fileName, options);

                    int photoWidth = options.outWidth;
                    int photoHeight = options.outHeight;
                    // Example with imageWSize 1080: a 600x800 photo gives min(600/540, 800/540) =
                    // min(1, 1) = 1, so it is decoded at full size and then resized to 810. A
                    // 500-wide photo gives 0, which the decoder treats as 1, and it skips the
                    // resize below.
                    int scaleFactor = Math.min(photoWidth / (imageWSize / 2), photoHeight / (imageWSize / 2));

                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scaleFactor;
                    options.inPurgeable = true;

                    bitmap = BitmapFactory.decodeFile(filePath + "/" + fileName, options);
                    // A photo that can't be decoded is treated as a missing one.
                    if (bitmap == null) return BitmapFactory.decodeResource(context.getResources(), R.drawable.not_found_image);

                    // Only a factor of exactly 1 leads to the resize; larger factors keep the
                    // sampled size.
                    if (scaleFactor == 1) {
                        bitmap = CommonUtillity.setImageResizeBitmap(bitmap, (int) (((imageWSize / 2) * 1.5)));
                    }

                    ExifInterface exif = new ExifInterface(filePath + "/" + fileName);
                    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int exifDegree = CommonUtillity.exifOrientationToDegrees(exifOrientation);

                    // Rotation runs after the resize, and the stored file is already rotated, so
                    // cache reads need no EXIF handling.
                    bitmap = CommonUtillity.setBitmapRotate(bitmap, exifDegree);

                    FileOutputStream fos = new FileOutputStream(cacheFilePath);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
