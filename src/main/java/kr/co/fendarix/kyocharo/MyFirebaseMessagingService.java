package kr.co.fendarix.kyocharo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

//FCM 푸시를 받음
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final int REQUEST_CODE = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getData() != null) {
            //푸시 데이터 처리함 - 단말이 푸시를 받았을 때
            final String action = remoteMessage.getData().get("action");
            final String param = remoteMessage.getData().get("param");
            if (action != null && param != null) {
                final JSONObject noti = new JSONObject();
                try {
                    noti.put("action", action);
                    noti.put("param", param);
                    App.notiJson = noti;
                } catch (JSONException e) {

                }
            }
        }
    }

    //푸시를 받고 푸시알림을 보여줌
    private void sendNotification(final String messageBody) {
        //푸시를 받으면 MainActivity가 실행될 수 있도록 한다
        Intent intent = new Intent(this, MainActivity.class);

        //Clear-Top-플래그는 대상 액티비티 위에 쌓인 액티비티를 종료하라는 명령어
        //New-Task-플래그는 새로운 태스크에서 액티비티를 띄우라는 명령어
        //Single-Top-플래그는 대상 액티비티가 이미 맨 위에 있으면 새로 띄우지 않는다
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //푸시 알림 설정
        // setSmallIcon: 상태바, notificationbar에 들어가는 아이콘 설정(필수)
        // setContentTitle: 제목 설정(옵션)
        // setContentText : 내용 설정(옵션)
        // setContentIntent : 푸시로부터 앱을 실행하기 위한 PendingIntent 설정(옵션)
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, App.NOTI_CHANNEL_ID)
            .setSmallIcon(R.drawable.noti_icon)
            .setColor(getResources().getColor(R.color.notiIconColor))
            .setContentTitle(App.getResourceString(R.string.app_name))
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
        ;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //푸시 알림을 실행함
        notificationManager.notify(REQUEST_CODE, notiBuilder.build());
    }
}
