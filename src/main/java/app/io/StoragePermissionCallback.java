package app.io;

import com.valdavex.lanshare.R;

import java.util.List;

import app.ui.ToastUtil;
import t6.f_2;

public class StoragePermissionCallback implements f_2 {

    @Override
    public void a(List<String> permissions, boolean granted) {

    }

    @Override
    public void b(List<String> permissions, boolean granted) {

        ToastUtil.show(R.string.please_authorize_file_access_permission_or_else_software);

    }

}
