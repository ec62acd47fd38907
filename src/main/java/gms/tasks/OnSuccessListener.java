package gms.tasks;

public interface OnSuccessListener {
}
